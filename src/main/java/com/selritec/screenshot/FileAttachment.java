/*
 * Holds the screenshot file whose path createIntent puts in the annotator's intent.
 */
package com.selritec.screenshot;

import java.io.File;

/**
 * 截图文件，交给标注页打开
 */
public class FileAttachment {
    public final File file;

    public FileAttachment(File file) {
        this.file = file;
    }
}
