/*
 * Checks MQService against a RabbitMQ broker on 127.0.0.1. The page's SendMessage must reach a
 * queue in order, and a message sent right after GetChannel must not be lost. Messages on the
 * app's queue must be printed to standard output and acknowledged even after a second receiver
 * replaces the first. The test queues are either broker-named or deleted at the end, and a helper
 * reads one message at a time through waitFor.
 */
package com.dordera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

public class MQServiceTest extends AppTestBase {

    private Connection connect() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        // Connects to the broker's "wsword" virtual host as user root, as a separate client would.
        factory.setHost("127.0.0.1");
        factory.setUsername("root");
        factory.setPassword("YOUR_MQ_PASSWORD");
        factory.setVirtualHost("wsword");
        return factory.newConnection();
    }

    /** Waits for the next message on the queue and answers its text. */
    private String receive(Channel channel, String queue) throws Exception {
        // A one-slot array lets the lambda keep the response; basicGet with autoAck true removes
        // the message at once and answers null while the queue is empty.
        GetResponse[] got = new GetResponse[1];
        waitFor(() -> {
            try {
                return (got[0] = channel.basicGet(queue, true)) != null;
            } catch (java.io.IOException e) {
                // BooleanSupplier cannot throw checked exceptions, so an IO error fails the test
                // as an AssertionError.
                throw new AssertionError(e);
            }
        });
        return new String(got[0].getBody(), StandardCharsets.UTF_8);
    }

    @Test
    public void pageSendsMessagesToAQueue() throws Exception {
        try (Connection connection = connect()) {
            Channel channel = connection.createChannel();
            // queueDeclare() with no arguments makes a broker-named, exclusive, auto-delete queue
            // that goes away with this connection.
            String queue = channel.queueDeclare().getQueue();
            // SendMessage needs the app's send channel, which may not exist yet right after
            // start-up.
            waitFor(() -> ReflectionHelpers.getField(app.getMqService(), "sendChannel") != null);
            bridge.SendMessage(queue, "第一");
            bridge.SendMessage(queue, "second");
            assertEquals("第一", receive(channel, queue));
            assertEquals("second", receive(channel, queue));
        }
    }

    @Test
    public void aMessageSentRightAfterGetChannelIsDelivered() throws Exception {
        MQService mq = new MQService();
        mq.init();
        try (Connection connection = connect()) {
            Channel channel = connection.createChannel();
            String queue = channel.queueDeclare().getQueue();
            mq.GetChannel();
            // No wait comes between GetChannel and SendMsg, so the send must work as soon as
            // GetChannel returns.
            mq.SendMsg(queue, "early");
            assertEquals("early", receive(channel, queue));
        } finally {
            ((Channel) ReflectionHelpers.getField(mq, "sendChannel")).getConnection().abort();
        }
    }

    @Test
    public void appQueueMessagesArePrintedAndAcknowledged() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is replaced so the receiver's printed messages can be searched;
        // autoflush true pushes each println into the buffer at once.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        waitFor(() -> ReflectionHelpers.getField(app.getMqService(), "recvChannel") != null);
        Channel first = ReflectionHelpers.getField(app.getMqService(), "recvChannel");
        try (Connection connection = connect()) {
            Channel channel = connection.createChannel();
            // a second receiver (another queue) must not take the acknowledgements of the first
            app.getMqService().RecvMessage(webView, "dordera.second");
            // RecvMessage puts a new channel in recvChannel, so the old one is kept in first for
            // the checks and the cleanup.
            waitFor(() -> ReflectionHelpers.getField(app.getMqService(), "recvChannel") != first);
            // Declared durable, not exclusive and not auto-delete; the broker refuses a declare
            // whose properties differ from an existing queue of that name.
            channel.queueDeclare(app.getMqName(), true, false, false, null);
            channel.basicPublish("", app.getMqName(), null, "hello 1".getBytes(StandardCharsets.UTF_8));
            channel.basicPublish("", app.getMqName(), null, "hello 2".getBytes(StandardCharsets.UTF_8));
            waitFor(() -> printed.toString().contains("hello 2"));
            String text = printed.toString();
            // Both messages must be printed, with hello 1 first.
            assertTrue(text, text.indexOf("hello 1") >= 0 && text.indexOf("hello 1") < text.indexOf("hello 2"));
            closeBroker();
            first.getConnection().abort(); // an unacknowledged message would go back to the queue
            // A count of zero after both connections are gone shows the first receiver
            // acknowledged both messages.
            assertEquals(0, channel.queueDeclarePassive(app.getMqName()).getMessageCount());
        } finally {
            System.setOut(out);
            first.getConnection().abort();
            try (Connection connection = connect()) {
                // Removes the second receiver's queue so it does not outlive the test.
                connection.createChannel().queueDelete("dordera.second");
            }
        }
    }
}
