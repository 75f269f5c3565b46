/*
 * Runs one KafkaConsumer's poll loop on its own thread. Each batch is handed record by record to
 * the shared KafkaUtils worker pool, the loop waits for those tasks, and then it commits offsets
 * asynchronously. While the pool reports a backlog, the loop sleeps instead of polling. Another
 * thread stops it through shutdown, which sets the flag and wakes the blocked poll.
 */
package com.belvalin.wdphis.kafka;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.errors.WakeupException;

public class ConsumerProcessor implements Runnable {
	private static final Log log = LogFactory.getLog(ConsumerProcessor.class);
	/**
	 * Written by shutdown on another thread and read by the loop, hence atomic.
	 */
	private AtomicBoolean closed = new AtomicBoolean(false);
	
	private KafkaConsumer<String, String> consumer;
	
    private ComsumerHandle consumerHandle;
    
    public ConsumerProcessor() {
	}

	public ConsumerProcessor(KafkaConsumer<String, String> consumer, ComsumerHandle consumerHandle) {
		this.consumer = consumer;
        this.consumerHandle = consumerHandle;
	}

	@Override
	public void run() {
		try {
            while (!closed.get()) {
            	if(!KafkaUtils.isBusy()){
		    		   ConsumerRecords<String, String> records = consumer.poll(Duration.ofMillis(1000));
		               Date pullTime = new Date();
		               ArrayList<Future> list = new ArrayList<Future>();
		               for (Iterator iterator = records.iterator(); iterator.hasNext();) {
		                   ConsumerRecord<String, String> record = (ConsumerRecord<String, String>) iterator.next();
		                   list.add(KafkaUtils.addTask(consumerHandle,record,pullTime));
		               }
		               // Waits for each task in submission order, at most 30 seconds each;
		               // failures and timeouts are only printed, so the commit below still covers
		               // every record of the batch.
		               for(Future f:list) {
		            	   try {
							f.get(30, TimeUnit.SECONDS);
						 } catch (TimeoutException e) {
							 e.printStackTrace();
						 } catch (InterruptedException e) {
							e.printStackTrace();
						} catch (ExecutionException e) {
							e.printStackTrace();
						}
		               }
		               consumer.commitAsync();
            	}else {
            		try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
            	}
	           }
            } catch (WakeupException e) {
                // A wakeup is expected only after shutdown; any other one propagates.
                if (!closed.get()) throw e;
            }finally {
                    // The consumer is closed on its own polling thread, since KafkaConsumer allows
                    // only wakeup to be called from other threads.
                    consumer.close();
              }
	}
	public void shutdown(){
		log.info("关闭消费者.....");
        closed.set(true);
        consumer.wakeup();
    }
}
