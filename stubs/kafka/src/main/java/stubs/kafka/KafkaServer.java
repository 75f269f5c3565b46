// Stand-in for the Kafka server that kafka.properties names (localhost:9092), which these machines don't run:
// it hands on to spring-kafka-test's embedded broker and keeps it up until the process is stopped.
package stubs.kafka;

import org.springframework.kafka.test.EmbeddedKafkaBroker;

public class KafkaServer {

	public static void main(String[] args) throws Exception {
		EmbeddedKafkaBroker broker = new EmbeddedKafkaBroker(1).kafkaPorts(9092);
		broker.afterPropertiesSet();
		System.out.println("Kafka stand-in listening on " + broker.getBrokersAsString());
		Thread.currentThread().join();
	}
}
