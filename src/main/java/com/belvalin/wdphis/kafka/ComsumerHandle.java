package com.belvalin.wdphis.kafka;

import java.util.Date;

import org.apache.kafka.clients.consumer.ConsumerRecord;

/**
 * Runs on the pool once per polled record. ConsumerProcessor waits for the returned value but
 * discards it.
 */
public interface ComsumerHandle {
     /**
      * kafka消费者消息处理方法
      * @param record 消息内容
      * @param pullTime 拉取消息的时间
      * @return 返回消息处理产生的错误消息，一般返回null就行
      * @throws Exception
      */
     public String handleMessage(ConsumerRecord<String, String> record, Date pullTime) throws Exception;
}
