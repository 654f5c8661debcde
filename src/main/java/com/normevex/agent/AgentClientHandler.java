/*
 * Receives a file as a series of blocks and writes each one at a running offset under a save
 * directory. For each block it checks the target path, prepares or truncates the file on the first
 * block, and writes the bytes. It then sends the new offset back so the sender reads its next
 * block from there. Once the offset reaches the total size it sends quit and closes the channel.
 */
package com.normevex.agent;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Paths;
import java.text.DecimalFormat;

public class AgentClientHandler extends ChannelInboundHandlerAdapter {

    private String file_dir = "D:";// 文件保存路径
    /**
     * Next write offset and count of bytes received so far; while it is 0 the first-block setup
     * below runs.
     */
    private volatile long start = 0;
    private int length;
    private RandomAccessFile randomAccessFile;
    private File file;

    public AgentClientHandler() {
        super();
    }

    public AgentClientHandler(String file_dir) {
        super();
        this.file_dir = file_dir;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof String) {
            System.out.println(msg);
        } else if (msg instanceof FileTransBlock) {
            FileTransBlock block = (FileTransBlock) msg;
            //byte 数据
            byte[] bytes = block.getBytes();
            //数据长度
            length = block.getLength();
            //文件路径
            String path = file_dir + File.separator + block.getFileName();
            //根据path 生成一个文件
            file = new File(path);
            //文件不能在保存路径之外
            if (!file.toPath().normalize().startsWith(Paths.get(file_dir).normalize())) {
                // Path.startsWith compares whole name elements after normalising, so with dir
                // /data a name ../etc/x becomes /etc/x and is refused.
                System.out.println("-- 文件名不合法 --");
                ctx.close();
                return;
            }
            if (start == 0) {
                if (file.exists()) {
                    //本地文件大小
                    long local = file.length();
                    //源文件大小
                    long total = block.getTotal();
                    // A local copy of exactly the source size counts as complete and is left
                    // untouched.
                    if (local == total) {
                        System.out.println("-- 文件已存在 --");
                        ctx.writeAndFlush(Constant.COMMAND_QUIT);
                        ctx.close();
                        return;
                    }
                    // 大小不同, 清空后重新写入
                    new FileOutputStream(file).close();
                } else {
                    File parent = file.getParentFile();
                    if(!parent.exists()) {
                        parent.mkdirs();
                    }
                    file.createNewFile();
                }
            }

            // The file is reopened for each block, so no handle stays open between messages.
            randomAccessFile = new RandomAccessFile(file, "rw");
            // 定位到 start 位置
            randomAccessFile.seek(start);
            randomAccessFile.write(bytes, 0, length);
            randomAccessFile.close();
            start = start + length;
            if (length > 0) {
                // This offset is the acknowledgement: e.g. after a first full 524288-byte block
                // the sender reads from 524288.
                ctx.writeAndFlush(start);
            }
            long total = block.getTotal();
            if (start < total) {
                DecimalFormat df = new DecimalFormat("0.00%");
                // e.g. 524288 of 1200000 prints 43.69%.
                System.out.println(df.format((float) start / total));
            } else {
                System.out.println("-- 已完成 --");
                ctx.writeAndFlush(Constant.COMMAND_QUIT);
                ctx.close();
            }
        }
    }

    public String getFile_dir() {
        return file_dir;
    }

    public void setFile_dir(String file_dir) {
        this.file_dir = file_dir;
    }
}
