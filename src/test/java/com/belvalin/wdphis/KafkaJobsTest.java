/*
 * Runs KafkaUtils against a single embedded Kafka broker, started once for the class, inside the
 * Spring web context built from spring-mvc.xml. The tests cover a send and consume round trip, the
 * topics getConsumer subscribes to, the task pool's busy threshold, and the JSON replies of the
 * sendKafka HTTP endpoint. The last test checks that destroying the context shuts KafkaUtils down.
 */
package com.belvalin.wdphis;

import static org.junit.Assert.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.test.rule.EmbeddedKafkaRule;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.support.GenericWebApplicationContext;

import com.belvalin.wdphis.kafka.KafkaUtils;

/** KafkaUtils' producer and pool are static: the stop test, which ends them, runs last by name. */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("classpath:spring-mvc.xml")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KafkaJobsTest {

	/**
	 * The fixed port matches the localhost:9092 broker address in kafka.properties; the broker
	 * starts before the first test and stops after the last.
	 */
	@ClassRule
	public static EmbeddedKafkaRule kafka = new EmbeddedKafkaRule(1).kafkaPorts(9092);

	@Autowired
	private GenericWebApplicationContext context;

	@Autowired
	private KafkaUtils kafkaUtils;

	@Test
	public void consumerGetsSentRecords() throws Exception {
		// The capacity of 10 caps what the callback can hand over, since add throws once the queue
		// is full.
		BlockingQueue<ConsumerRecord<String, String>> received = new ArrayBlockingQueue<ConsumerRecord<String, String>>(10);
		// The callback only queues each record and returns null, so the test thread can wait on
		// the queue below.
		KafkaUtils.runConsumer(Arrays.asList("consumed"), (record, pullTime) -> {
			received.add(record);
			return null;
		}, 2);
		String msgid = KafkaUtils.send("consumed", "hello");
		// Waits up to 60 seconds; if nothing arrives, the null fails the next assertion.
		ConsumerRecord<String, String> record = received.poll(60, TimeUnit.SECONDS);
		assertNotNull(record);
		// send returns the id it put on the record as its key.
		assertEquals(msgid, record.key());
		assertEquals("hello", record.value());
	}

	@Test
	public void getConsumerSubscribesEveryTopicButOffsets() throws Exception {
		// Sending first makes the topic exist before getConsumer lists topics to subscribe to.
		KafkaUtils.send("listed", "x");
		try (KafkaConsumer<String, String> consumer = KafkaUtils.getConsumer()) {
			assertTrue(consumer.subscription().contains("listed"));
			assertFalse(consumer.subscription().contains("__consumer_offsets"));
		}
	}

	@Test
	public void poolIsBusyPastTwentyQueuedTasks() throws Exception {
		// With 4 processors this is 8 running tasks plus 20 waiting, 28 in all, which fills every
		// worker and leaves the queue exactly at the busy limit.
		int threads = Runtime.getRuntime().availableProcessors() * 2;
		CountDownLatch started = new CountDownLatch(threads), release = new CountDownLatch(1);
		List<Future> tasks = new ArrayList<Future>();
		for (int i = 0; i < threads + 20; i++) {
			tasks.add(KafkaUtils.addTask((record, pullTime) -> {
				started.countDown();
				// Each running task blocks here so the rest stay queued.
				release.await();
				return null;
			}, null, null));
		}
		// Only the first tasks to run count down in time, because the others wait in the queue
		// until release.
		assertTrue(started.await(10, TimeUnit.SECONDS));
		assertFalse(KafkaUtils.isBusy());
		// One more waiting task, 21 in all, should tip isBusy to true.
		tasks.add(KafkaUtils.addTask((record, pullTime) -> null, null, null));
		assertTrue(KafkaUtils.isBusy());
		// Releasing the blocked tasks and waiting on every future leaves the shared pool empty for
		// later tests.
		release.countDown();
		for (Future task : tasks) {
			task.get(10, TimeUnit.SECONDS);
		}
	}

	@Test
	public void sendKafkaAnswersMsgidOrError() throws Exception {
		MockMvc mvc = MockMvcBuilders.webAppContextSetup(context).build();
		String sent = mvc.perform(post("/sendKafka/sent").param("data", "hello")).andReturn().getResponse().getContentAsString();
		// A success reply carries a 32-character lowercase hex msgid.
		assertTrue(sent, sent.matches("\\{\"code\":\"1\",\"msg\":\"添加到消息队列成功\",\"msgid\":\"[0-9a-f]{32}\"\\}"));
		// Data that is only whitespace is rejected before anything is sent.
		mvc.perform(post("/sendKafka/sent").param("data", " "))
				.andExpect(content().string("{\"code\":\"0\",\"msg\":\"消息内容不能为空\"}"));
		// Kafka topic names allow only ASCII letters, digits, '.', '_' and '-', so this send
		// fails, and the endpoint returns the exception message with code 0.
		String failed = mvc.perform(post("/sendKafka/{topic}", "订单").param("data", "hello")).andReturn().getResponse().getContentAsString();
		assertTrue(failed, failed.startsWith("{\"code\":\"0\",\"msg\":\"Invalid topics"));
	}

	@Test
	@DirtiesContext
	public void stopClosesProducerPoolAndConsumers() {
		// Runs the destruction callbacks of the beans; DirtiesContext then discards this context
		// so no other test reuses it.
		context.getBeanFactory().destroySingletons();
		assertTrue(kafkaUtils.isShutdown());
	}
}
