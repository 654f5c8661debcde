/*
 * Command-line client that connects to the agent server, sends each line typed on standard input
 * to it as a String object, and runs until the connection closes. main gets its channel from
 * connect, which uses the same codec pipeline as the server but with a client handler that is
 * given the download directory.
 */
package com.normevex.agent;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class AgentClient {

    public static void main(String[] args) throws Exception {
        EventLoopGroup group = new NioEventLoopGroup();
        try {
            // Arguments are host, port and download directory in that order; connect waits until
            // the TCP connection is made or throws.
            Channel channel = connect(group, args[0], Integer.parseInt(args[1]), args[2]);
            // 读取输入的命令, 连接关闭时结束
            Thread input = new Thread(() -> {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                    String line;
                    // readLine returns null at end of input, which ends this thread but leaves the
                    // connection open.
                    while ((line = in.readLine()) != null) {
                        channel.writeAndFlush(line);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            // Daemon, so a thread still blocked in readLine does not keep the JVM alive after the
            // connection closes and main returns.
            input.setDaemon(true);
            input.start();
            channel.closeFuture().sync();
        } finally {
            group.shutdownGracefully();
        }
    }

    // 连接 host:port, 文件保存到 file_dir
    public static Channel connect(EventLoopGroup group, String host, int port, String file_dir) throws InterruptedException {
        // The supplier builds a new AgentClientHandler for the channel, each bound to the given
        // file_dir.
        return new Bootstrap().group(group)
                .channel(NioSocketChannel.class)
                .handler(AgentServer.pipeline(() -> new AgentClientHandler(file_dir)))
                .connect(host, port).sync().channel();
    }
}
