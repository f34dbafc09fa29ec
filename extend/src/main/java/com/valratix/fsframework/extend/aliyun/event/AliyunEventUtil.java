/*
 * Buffers custom monitoring events and uploads them to the Aliyun CMS custom-event service, either
 * one at a time on the caller's thread or in background batches. A single lazily created instance
 * owns three things: a bounded queue of 10000 events, a CMS client built from the endpoint
 * property and the first caller's keys, and a one-thread daemon scheduler that runs this object's
 * run() every second. put() only enqueues. run() drains the queue through batchPut(), which
 * converts entries and sends them through uploadEventBatch0, the same path uploadEventBatch uses
 * for caller-supplied lists. Most upload failures are logged and reported as false rather than
 * thrown.
 */
package com.valratix.fsframework.extend.aliyun.event;

import com.aliyun.openservices.cms.CMSClient;
import com.aliyun.openservices.cms.exception.CMSException;
import com.aliyun.openservices.cms.model.impl.CustomEvent;
import com.aliyun.openservices.cms.request.CustomEventUploadRequest;
import com.aliyun.openservices.cms.response.CustomEventUploadResponse;
import com.valratix.fsframework.core.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 阿里云事件上报工具类
 */
public class AliyunEventUtil implements Runnable{

    private static final Logger log = LoggerFactory.getLogger(AliyunEventUtil.class);

    /**
     * Read once when the class loads, so changing the system property afterwards has no effect on
     * the client.
     */
    private static final String CMS_ENDPOINT_OUT = System.getProperty("fs.aliyun.event.endpoint", "http://metrichub-cms-cn-hangzhou.aliyuncs.com");

    /**
     * 事件队列
     */
    private LinkedBlockingQueue<EventEntry> eventQueue;
    /**
     * 定时器服务
     */
    private ScheduledExecutorService schedule;
    /**
     * sdk上传客户端
     */
    private CMSClient cmsClient;

    /**
     * The response code is compared as a string, and any other value, including null, counts as a
     * failed upload.
     */
    private static final String SUCCESS_CODE = "200";

    /**
     * 单次最大拉取量
     */
    private static final int MAX_POLL_SIZE = 99;

    /**
     * volatile is what makes the double-checked locking in getInstance correct: without it another
     * thread could see a reference to a partly constructed object.
     */
    private static volatile AliyunEventUtil instance = null;

    /**
     * Only the keys from the first successful call are used. Later calls with different keys get
     * the same instance with the original credentials.
     */
    public static AliyunEventUtil getInstance(String accessKey, String secretKey) {
        if(instance == null){
            synchronized (AliyunEventUtil.class){
                if(instance == null){
                    instance = new AliyunEventUtil(accessKey,secretKey);
                }
            }
        }
        return instance;
    }

    private AliyunEventUtil(){}

    private AliyunEventUtil(String accessKey, String secretKey){
        cmsClient = new CMSClient(CMS_ENDPOINT_OUT, accessKey, secretKey);
        // Capacity 10000. Once full, offer() in put() fails at once instead of blocking the
        // producer thread.
        eventQueue = new LinkedBlockingQueue<>(10000);
        schedule = new ScheduledThreadPoolExecutor(1, new BasicThreadFactory
                .Builder().namingPattern("aliyun-event-pool-%d").daemon(true).build());
        // Passes this object as the task: the first drain runs 5 seconds after construction, then
        // once a second. The pool has one thread, so drains never overlap.
        schedule.scheduleAtFixedRate(this, 5, 1, TimeUnit.SECONDS);
    }

    /**
     * 推送事件到事件队列 (异步)
     */
    public boolean put(EventEntry event){
        if(this.cmsClient == null){
            //未初始化完成
            return false;
        }
        // offer() is non-blocking, and a full queue drops the event with a warning. A null event
        // makes LinkedBlockingQueue throw NullPointerException here.
        if(!eventQueue.offer(event)){
            LogUtil.warn(log ,"事件队列已满，丢弃事件：{}" , event);
            return false;
        }
        return true;
    }

    /**
     * 立即发送事件 (同步)
     */
    public boolean uploadEvent(EventEntry event) {

        try {
            if (this.cmsClient == null) {
                //未初始化完成
                return false;
            }
            if (event == null) {
                return false;
            }
            // Builds a request holding exactly one event. Here the group id is passed straight
            // through, while both batch paths convert it with Long.valueOf.
            CustomEventUploadRequest request = CustomEventUploadRequest.builder()
                    .append(CustomEvent.builder()
                            .setContent(event.getContent())
                            .setGroupId(event.getGroupId())
                            .setName(event.getName())
                            .build()
                    ).build();
            CustomEventUploadResponse response = this.cmsClient.putCustomEvent(request);
            if (response == null) {
                LogUtil.error(log, "AliyunEventUtil ---- >> uploadEvent 上传异常, " +
                        "请求参数：{}", event.toString());
                return false;
            }
            if (SUCCESS_CODE.equals(response.getCode())) {
                return true;
            } else {
                LogUtil.error(log, "AliyunEventUtil ---- >> uploadEvent 上传异常,"
                        + "请求参数：{}, 返回结果：requestId={}, code = {},message={}",
                        event.toString(), response.getRequestId(), response.getCode(), response.getMessage());
                return false;
            }
        } catch (CMSException e) {
            // Only CMSException is caught here, so other runtime exceptions from building the
            // request propagate to the caller.
            LogUtil.error(log, "AliyunEventUtil ---- >> uploadEvent 上传异常, "
                    + "参数: param = {}, 异常: Ex = {}", event.getContent(), e);
        }
        return false;
    }

    /**
     * 批量上传事件
     */
    public boolean uploadEventBatch(List<EventEntry> events){
        if (this.cmsClient == null) {
            return false;
        }
        List<CustomEvent> eventList = new ArrayList<>();
        // A null list throws here. Every group id must be set, otherwise NullPointerException is
        // thrown before anything is sent. An empty list reaches uploadEventBatch0, which returns
        // false.
        for (EventEntry event : events) {
            eventList.add(CustomEvent.builder()
                    .setContent(event.getContent())
                    .setGroupId(Long.valueOf(event.getGroupId()))
                    .setName(event.getName())
                    .build());
        }
        return uploadEventBatch0(eventList);
    }


    /**
     * 批量上传事件
     */
    private boolean uploadEventBatch0(List<CustomEvent> eventList){

        try {
            // An empty list returns false without a request, so callers can't tell "nothing to
            // send" from a failed upload.
            if (eventList == null || eventList.isEmpty()) {
                return false;
            }
            CustomEventUploadRequest request = CustomEventUploadRequest.builder()
                    .setEventList(eventList)
                    .build();
            // Unlike uploadEvent, a null response is returned as false without logging.
            CustomEventUploadResponse response = this.cmsClient.putCustomEvent(request);
            if (response == null) {
                return false;
            }
            if (SUCCESS_CODE.equals(response.getCode())) {
                return true;
            } else {
                LogUtil.error(log, "AliyunEventUtil ---- >> uploadEventBatch 上传异常,"
                                + "返回结果：requestId={}, code = {},message={}",
                        response.getRequestId(), response.getCode(), response.getMessage());
                return false;
            }
        } catch (Exception e) {
            LogUtil.error(log, "AliyunEventUtil ---- >> uploadEvent 上传异常: Ex = {}", e);
        }
        return false;
    }

    @Override
    public void run() {
        // do-while runs batchPut at least once per tick and keeps going while more than 10 events
        // remain. For example, with 105 queued the first batch takes 99 and leaves 6; 6 is not
        // more than 10, so those wait for the next tick.
        do {
            batchPut();
        } while (eventQueue.size()> 10);
    }

    /**
     * 批量发送事件到aliyun
     */
    private void batchPut() {
        List<CustomEvent> events = new ArrayList<>();
        // Polls without blocking, at most 99 entries, and stops early at the first null, which
        // means the queue is empty.
        for (int i = 0;i < MAX_POLL_SIZE; i++){
            EventEntry e = eventQueue.poll();
            if(e == null){
                break;
            }
            // An event that can't be built (no group id) is dropped alone, so the rest of the batch
            // is still uploaded and no exception escapes run() to cancel the scheduled drain.
            try {
                events.add(CustomEvent.builder()
                        .setContent(e.getContent())
                        .setName(e.getName())
                        .setGroupId(Long.valueOf(e.getGroupId()))
                        .build());
            } catch (Exception ex) {
                LogUtil.warn(log, "AliyunEventUtil ---- >> 事件参数异常，丢弃事件：{}", ex, e);
            }
        }
        if(events.isEmpty()){
            return;
        }
        // The result is ignored, so a failed batch is lost after uploadEventBatch0 logs it.
        uploadEventBatch0(events);
    }
}
