package com.valratix.fsframework.extend.ons.client;

/**
 * <p>消息主题发布客户端</p>
 * 一个topic生产者
 */
public interface IProducer {

	/**
	 * <p>发送明文消息</p>
	 * @param content
	 * @return
	 */
	public boolean sendMessage(String content);

	/**
	 * <p>发送明文消息</p>
	 * @param content 消息内容
	 * @param tag 消息标签
	 * @return
	 */
	public boolean sendMessage(String content,String tag);

	/**
	 * <p>发送延迟消息</p>
	 * 此方法为特殊版本，支持同一个topic消息可以通过tag进行延迟消息启用
	 * @param content
	 * @return
	 */
	public boolean sendDelayMessage(String content,int delayLevel );

	/**
	 * <p>发送延迟消息</p>
	 * 此方法为特殊版本，支持同一个topic消息可以通过tag进行延迟消息启用
	 * @param content 消息内容
	 * @param tag 消息标签
	 * @return
	 */
	public boolean sendDelayMessage(String content,String tag,int delayLevel);

	/**
	 * <p>发送重试消息</p>
	 * @param content
	 * @return
	 */
	public boolean sendMessageRetry(String content);

	/**
	 * <p>发送重试消息</p>
     * @param content 消息内容
	 * @param tag 消息标签
	 * @return
	 */
	public boolean sendMessageRetry(String content,String tag);

	/**
	 * <p>发送延迟消息</p>
	 * 此方法为特殊版本，支持同一个topic消息可以通过tag进行延迟消息启用
	 * @param content
	 * @return
	 */
	public boolean sendDelayMessageRetry(String content,int delayLevel );

	/**
	 * <p>发送延迟消息</p>
	 * 此方法为特殊版本，支持同一个topic消息可以通过tag进行延迟消息启用
	 * @param content 消息内容
	 * @param tag 消息标签
	 * @return
	 */
	public boolean sendDelayMessageRetry(String content,String tag,int delayLevel);

	/**
	 * <p>发送延迟消息</p>
	 * aliyun方式的延迟队列消息发送
	 * @param content
	 * @return
	 */
	public boolean sendDelayMessage(String content, long delayTime);

	/**
	 * <p>发送延迟消息</p>
	 * aliyun方式的延迟队列消息发送
	 * @param content 消息内容
	 * @param tag 消息标签
	 * @return
	 */
	public boolean sendDelayMessage(String content,String tag, long delayTime);

	/**
	 * <p>发送重试延迟消息</p>
	 * aliyun方式的延迟队列消息发送
	 * @param content
	 * @return
	 */
	public boolean sendDelayMessageRetry(String content, long delayTime);

	/**
	 * <p>发送重试延迟消息</p>
	 * aliyun方式的延迟队列消息发送
	 * @param content 消息内容
	 * @param tag 消息标签
	 * @return
	 */
	public boolean sendDelayMessageRetry(String content,String tag, long delayTime);

	/**
	 * <p>启动生产者</p>
	 */
	public void start();

	/**
	 * <p>关闭生产者</p>
	 */
	public void shutdown();
}
