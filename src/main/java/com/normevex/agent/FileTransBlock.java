/*
 * Serializable carrier for one block of a file transfer: the file, its name, where the block
 * starts, how many bytes it holds, the whole file size and the bytes themselves. It has only
 * getters and setters, and being Serializable it can pass through the ObjectEncoder and
 * ObjectDecoder pipeline.
 */
package com.normevex.agent;

import java.io.File;
import java.io.Serializable;

/**
 * No serialVersionUID is declared, so sender and receiver need compatible builds of this class to
 * deserialize each other's blocks.
 */
public class FileTransBlock implements Serializable {

    private File file;// 文件对象
    private String fileName;// 文件名
    private int start;// 开始位置
    private int length;// 当前的字节数
    private long total;// 文件大小
    private byte[] bytes;// 缓存的字节

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }
}
