package com.valratix.fsframework.extend.aliyun.event;

import lombok.Data;

/**
 * 阿里云自定义事件
 */
@Data
public class EventEntry {

    /**
     * 事件名称
     */
    private String name;

    /**
     * 应用分组id
     */
    private Long groupId;

    /**
     * 事件内容
     */
    private String content;
}
