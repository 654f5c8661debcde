/*
 * Serves a small text command protocol and sends files in fixed-size blocks. Text commands return
 * the time or the help text, close the channel on quit, or start a download with "get <path>",
 * which reads and sends the file's first block. Each Long received afterwards is an offset
 * acknowledged by the receiver. The handler rereads the same file from that offset and sends the
 * next block, reusing the block object stored by the get command, so offset messages only work
 * after a get on the same channel.
 */
package com.normevex.agent;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AgentServerHandler extends ChannelInboundHandlerAdapter {
    private int byteRead = 0;  // 读取的字节数
    /**
     * 512 KiB per block (524288 bytes); a 1200000-byte file goes out as blocks at offsets 0,
     * 524288 and 1048576, the last holding 151424 bytes.
     */
    private int bufferSize = 512 * 1024;  // 每次读取的缓冲大小
    private volatile long start = 0; // 开始位置
    public RandomAccessFile randomAccessFile;
    /**
     * Set by the get command and reused for every later block; it carries the file, total size and
     * name, and is changed in place before each send.
     */
    private FileTransBlock block;

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        Channel incoming = ctx.channel();
        incoming.writeAndFlush("hello, what can i help you?");
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) throws Exception {
        Channel incoming = ctx.channel();
        System.out.println("[" + incoming.remoteAddress() + "]:已断开连接");
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        Channel incoming = ctx.channel();
        System.out.println(msg);
        if (msg instanceof String) {
            String s = (String) msg;
            if (Constant.COMMAND_QUIT.equals(s)) {
                ctx.close();
            } else if (Constant.COMMAND_TIME.equals(s)) {
                // The pattern itself carries the line break, so the reply ends with \r\n like the
                // help text.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss \r\n");
                String now = sdf.format(new Date());
                incoming.writeAndFlush(now);
            } else if (Constant.COMMAND_HELP.equals(s)) {
                String help = "quit: quit from the server \r\n"
                        + "time: return the time \r\n"
                        + "help: return the command \r\n";
                incoming.writeAndFlush(help);
            } else if (s.startsWith(Constant.COMMAND_GET_FILE_PREFIX)) {
                // The path is everything after the first "get "; the prefix has no regex
                // metacharacters, so replaceFirst acts as a literal strip.
                String download_path = s.replaceFirst(Constant.COMMAND_GET_FILE_PREFIX, "");
                System.out.println(download_path);
                // 获取文件
                block = new FileTransBlock();
                File file = new File(download_path);
                if (!file.exists()) {
                    // The thrown exception reaches exceptionCaught below, which prints the trace
                    // and closes the channel.
                    throw new RuntimeException("文件不存在");
                }
                block.setFile(file);// 文件对象
                block.setTotal(file.length());//文件大小
                block.setFileName(file.getName());// 文件名
                block.setStart(0);// 文件开始位置
                randomAccessFile = new RandomAccessFile(block.getFile(), "r");
                // 跳到开始位置
                randomAccessFile.seek(block.getStart());
                //缓存到bytes里, 拿到当前文件的字节数
                byte[] bytes = new byte[bufferSize];

                if ((byteRead = randomAccessFile.read(bytes)) != -1) {
                    // bytes keeps its full buffer size; only the first length bytes are valid, and
                    // the receiver writes just those.
                    block.setLength(byteRead); // 当前的字节数
                    block.setBytes(bytes); // 缓存的字节
                    ctx.writeAndFlush(block);
                    randomAccessFile.close();
                } else {
                    System.out.println("文件已经读完");
                    randomAccessFile.close();
                    // 空文件: 发一个空块, 客户端建好文件后结束
                    block.setBytes(new byte[0]);
                    ctx.writeAndFlush(block);
                }
            }
        } else if (msg instanceof Long) {
            start = (Long) msg;

            // -1 is treated as no further request, so nothing is read.
            if (start != -1) {
                randomAccessFile = new RandomAccessFile(block.getFile(), "r");
                randomAccessFile.seek(start);
                byte[] bytes = new byte[bufferSize];
                if ((byteRead = randomAccessFile.read(bytes)) != -1) {
                    block.setLength(byteRead);
                    block.setBytes(bytes);
                    try {
                        ctx.writeAndFlush(block);
                        randomAccessFile.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // read returns -1 when the offset is at or past the end, so no block is sent.
                    System.out.println("-- 已完成 --");
                    randomAccessFile.close();
                }

            }
        }
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        Channel incoming = ctx.channel();
        System.out.println("[" + incoming.remoteAddress() + "]:在线");
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        Channel incoming = ctx.channel();
        System.out.println("[" + incoming.remoteAddress() + "]:掉线");
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        Channel incoming = ctx.channel();
        System.out.println("[" + incoming.remoteAddress() + "]:异常");
        cause.printStackTrace();
        ctx.close();
    }
}
