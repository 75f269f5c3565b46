/*
 * Adapts one polled record and its batch pull time into a Callable, so the handler runs on the
 * KafkaUtils pool and its returned error text becomes the Future's value.
 */
package com.belvalin.wdphis.kafka;

import java.util.Date;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;

public class ConsumerTask implements Callable{
	
	private static final Log log = LogFactory.getLog(ConsumerTask.class);

	ComsumerHandle consumerHandle;
	
	ConsumerRecord<String, String> record;
	
	Date pullTime;
	
	KafkaConsumer<String, String> consumer;
	
	ConsumerTask(ComsumerHandle consumerHandle,ConsumerRecord<String, String> record,Date pullTime){
		this.consumerHandle = consumerHandle;
		this.record = record;
		this.pullTime = pullTime;
	}
	
	/**
	 * An exception from the handler reaches ConsumerProcessor as an ExecutionException from
	 * Future.get.
	 */
	@Override
	public String call() throws Exception {
		return consumerHandle.handleMessage(record, pullTime);
	}
}
