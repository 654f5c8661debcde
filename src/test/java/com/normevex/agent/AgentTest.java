/*
 * Integration tests that start a real server and client in one process over loopback and drive the
 * client channel directly with command strings. Each test captures System.out to see what the
 * client prints and checks downloaded files under a temporary directory. Shutting down the shared
 * event loop group after each test closes both ends.
 */
package com.normevex.agent;

import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class AgentTest {

    @TempDir
    Path dir;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private EventLoopGroup group;
    private Channel client;

    @BeforeEach
    void connect() throws Exception {
        // Redirected before connecting so the greeting printed on connect is captured; autoflush
        // makes output visible to awaitPrinted at once.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        group = new NioEventLoopGroup();
        // Port 0 lets the system pick a free port, read back on the next line.
        Channel server = AgentServer.start(group, 0);
        int port = ((InetSocketAddress) server.localAddress()).getPort();
        client = AgentClient.connect(group, "localhost", port, dir.resolve("download").toString());
    }

    @AfterEach
    void stop() {
        group.shutdownGracefully(0, 0, TimeUnit.SECONDS).syncUninterruptibly();
        System.setOut(stdout);
    }

    private void awaitPrinted(String regex) throws Exception {
        // Polls up to 100 times at 50 ms, about five seconds; (?s) lets the pattern span the
        // newlines between printed lines.
        for (int i = 0; i < 100 && !out.toString("UTF-8").matches("(?s).*" + regex + ".*"); i++) {
            Thread.sleep(50);
        }
        assertTrue(out.toString("UTF-8").matches("(?s).*" + regex + ".*"), out.toString("UTF-8"));
    }

    private void awaitClosed() {
        assertTrue(client.closeFuture().awaitUninterruptibly(10000), "connection still open");
    }

    private Path source(int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding with the size gives the same content on every run.
        new Random(size).nextBytes(bytes);
        return Files.write(dir.resolve("source.bin"), bytes);
    }

    @Test
    void greetingHelpAndTimeReachTheClient() throws Exception {
        awaitPrinted("hello, what can i help you\\?");
        client.writeAndFlush("help");
        awaitPrinted("time: return the time");
        client.writeAndFlush("time");
        awaitPrinted("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");
    }

    @Test
    void quitClosesTheConnection() {
        client.writeAndFlush("quit");
        awaitClosed();
    }

    @Test
    void getSendsTheFileInBlocks() throws Exception {
        // 1049810 bytes, so after a first block of 524288 bytes the client is expected to print
        // 524288 / 1049810 = 49.94%.
        Path source = source(2 * 512 * 1024 + 1234);
        client.writeAndFlush("get " + source);
        awaitClosed();
        assertArrayEquals(Files.readAllBytes(source), Files.readAllBytes(dir.resolve("download/source.bin")));
        awaitPrinted("49\\.94%");
        // 服务端处理完最后的确认后, 不再打开源文件
        awaitPrinted("已断开连接");
        // On Linux /proc/self/fd lists this JVM's open descriptors, which include the server's,
        // since both ends run in this process.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(source.toRealPath().toString(), fd.getCanonicalPath());
        }
    }

    @Test
    void getLeavesACopyOfTheSameSize() throws Exception {
        Path source = source(1000);
        Path copy = Files.createDirectories(dir.resolve("download")).resolve("source.bin");
        // A zero-filled copy of the same size already exists; the test expects it left unchanged
        // rather than overwritten.
        Files.write(copy, new byte[1000]);
        client.writeAndFlush("get " + source);
        awaitClosed();
        assertArrayEquals(new byte[1000], Files.readAllBytes(copy));
    }

    @Test
    void getOfAnEmptyFileReplacesALargerCopy() throws Exception {
        Path source = source(0);
        Path copy = Files.createDirectories(dir.resolve("download")).resolve("source.bin");
        Files.write(copy, new byte[1000]);
        client.writeAndFlush("get " + source);
        awaitClosed();
        assertEquals(0, Files.size(copy));
    }

    @Test
    void getOfAMissingFileDropsTheConnection() {
        // A missing source is expected to close the connection without creating the download
        // directory.
        client.writeAndFlush("get " + dir.resolve("missing.bin"));
        awaitClosed();
        assertFalse(Files.exists(dir.resolve("download")));
    }
}
