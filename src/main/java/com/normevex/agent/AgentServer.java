/*
 * Starts the agent server and provides the channel setup that both it and AgentClient use. Each
 * new connection gets an object encoder, an object decoder and a fresh handler from the supplier,
 * so both ends exchange Java-serialized objects.
 */
package com.normevex.agent;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.serialization.ClassResolvers;
import io.netty.handler.codec.serialization.ObjectDecoder;
import io.netty.handler.codec.serialization.ObjectEncoder;

import java.util.function.Supplier;

public class AgentServer {

    public static void main(String[] args) throws Exception {
        EventLoopGroup group = new NioEventLoopGroup();
        try {
            // Blocks until the server channel is closed; the group is then shut down even if
            // binding failed.
            start(group, Integer.parseInt(args[0])).closeFuture().sync();
        } finally {
            group.shutdownGracefully();
        }
    }

    // 监听 port, 每个连接一个新的 AgentServerHandler
    public static Channel start(EventLoopGroup group, int port) throws InterruptedException {
        return new ServerBootstrap().group(group)
                .channel(NioServerSocketChannel.class)
                .childHandler(pipeline(AgentServerHandler::new))
                .bind(port).sync().channel();
    }

    // 服务端和客户端相同的对象编解码, 每个连接一个新的 handler
    static ChannelInitializer<SocketChannel> pipeline(Supplier<ChannelHandler> handler) {
        return new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) {
                // The encoder serves outbound writes and the decoder inbound reads. The handler is
                // added last so it receives already-decoded objects. A new handler per channel is
                // needed because Netty refuses to add a handler instance that is not marked
                // sharable to more than one pipeline.
                ch.pipeline().addLast(new ObjectEncoder(),
                        new ObjectDecoder(ClassResolvers.cacheDisabled(null)),
                        handler.get());
            }
        };
    }
}
