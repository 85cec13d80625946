/*
 * Connects to a RabbitMQ broker to send and receive text messages. init must run first to
 * configure the shared ConnectionFactory. GetChannel then opens the sending connection on a
 * thread, and each SendMsg starts a thread that joins the previous one, so sends run in call order
 * and only after the channel attempt has finished. RecvMessage opens its own connection and
 * consumes a durable queue, acknowledging each message manually.
 */
package com.dordera;

import android.webkit.WebView;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeoutException;

public class MQService {
    private ConnectionFactory factory = null;
    private Channel sendChannel = null;
    private Thread lastThread = null; // GetChannel's thread, then the latest SendMsg's
    /**
     * Set by the RecvMessage thread and kept separate from sendChannel, which only the GetChannel
     * thread writes.
     */
    private Channel recvChannel = null;

    public void init(){
        //创建连接工厂，并设置对应的参数
        factory = new ConnectionFactory();
        //设置RabbitMQ的相关信息
        factory.setHost(System.getProperty("mq.host", "203.0.113.10"));
        factory.setUsername("root");
        factory.setPassword("YOUR_MQ_PASSWORD");
        factory.setPort(5672);
        factory.setVirtualHost("wsword");
        // With this on, the client reconnects and restores channels and consumers after a network
        // failure.
        factory.setAutomaticRecoveryEnabled(true);
    }

    public void GetChannel(){

        lastThread = new Thread(new Runnable() {
            @Override
            public void run() {
                com.rabbitmq.client.Connection connection = null;
                try {
                    connection = factory.newConnection();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (TimeoutException e) {
                    e.printStackTrace();
                }
                // On failure sendChannel stays null, and later SendMsg threads see that and skip
                // sending.
                if (connection == null) {
                    return;
                }
                try {
                    sendChannel = connection.createChannel();
                } catch (IOException e) {
                    e.printStackTrace();
                    connection.abort();
                }

            }
        });
        lastThread.start();
    }

    public void SendMsg(String exchange,final String message){
        // Captured before lastThread is replaced, so each send waits for the one queued just
        // before it.
        final Thread before = lastThread;
        lastThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] messageBodyBytes = message.getBytes(StandardCharsets.UTF_8);
                try {
                    before.join(); // sends go in order, after GetChannel's thread sets sendChannel or leaves it null (error printed there)
                    if (sendChannel == null) {
                        return;
                    }
                    // The empty exchange name selects the default exchange, which routes by
                    // routing key to the queue of that name, so the exchange argument here acts as
                    // the queue name.
                    sendChannel.basicPublish("", exchange, null, messageBodyBytes);
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        lastThread.start();

    }

    public void RecvMessage(WebView wv,String mqName){
        new Thread(new Runnable() {
            @Override
            public void run() {
                //创建一个新的连接
                com.rabbitmq.client.Connection connection = null;
                try {
                    connection = factory.newConnection();
                    //创建一个通道
                    recvChannel = connection.createChannel();
                    // A prefetch of 1 means the broker delivers the next message only after the
                    // current one is acked.
                    recvChannel.basicQos(1);
                    // Declares the queue durable, not exclusive and not auto-deleted. Declaring an
                    // existing queue with the same settings changes nothing.
                    recvChannel.queueDeclare(mqName, true, false, false, null);
// 定义实现消费者，并将其和当前channel通道进行绑定
                    com.rabbitmq.client.Consumer consumer = new DefaultConsumer(recvChannel) {
                        @Override
                        public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
                            super.handleDelivery(consumerTag, envelope, properties, body);

// 消息内容
                            String msg = new String(body, "UTF-8");
                            System.out.println(msg);


                            long deliveryTag = envelope.getDeliveryTag();

// 手动确认消息

                            getChannel().basicAck(deliveryTag, false);
                        }};
                    // autoAck is false, which pairs with the basicAck in handleDelivery; the
                    // consumer tag is fixed.
                    recvChannel.basicConsume(mqName, false, "administrator", consumer);

                } catch (IOException e) {
                    e.printStackTrace();
                    if (connection != null) {
                        connection.abort();
                    }
                } catch (TimeoutException e) {
                    e.printStackTrace();
                }

            }
        }).start();


    }
}
