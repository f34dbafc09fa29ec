/*
 * Plain mutable holder pairing an Aliyun ONS Producer with a topic id, tag and key prefix; no
 * field has a default, so each unset one reads as null.
 */
package com.valratix.fsframework.extend.ons.client;

import com.aliyun.openservices.ons.api.Producer;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class ProduceBean{

	private Producer producer;

	private String topicId;

	private String tag;

	private String keyPrefix;

	public Producer getProducer() {
		return producer;
	}

	public void setProducer(Producer producer) {
		this.producer = producer;
	}

	public String getTopicId() {
		return topicId;
	}

	public void setTopicId(String topicId) {
		this.topicId = topicId;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getKeyPrefix() {
		return keyPrefix;
	}

	public void setKeyPrefix(String keyPrefix) {
		this.keyPrefix = keyPrefix;
	}

	@Override
	public String toString() {
		// Builds the text by reflection over all four fields in short-prefix style, giving
		// ProduceBean[producer=...,topicId=...,tag=...,keyPrefix=...].
		return ReflectionToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
