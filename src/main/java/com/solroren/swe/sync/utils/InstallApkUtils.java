package com.solroren.swe.sync.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class InstallApkUtils {
    /**
     * Records beside the download, in "&lt;file&gt;.info", which version and
     * size it belongs to. The download itself is not touched.
     */
    public static void writeInstallData(File file, Version version, long size) throws IOException {
        try (Writer writer = new OutputStreamWriter(
                new FileOutputStream(new File(file.getParentFile(), file.getName() + ".info")), StandardCharsets.UTF_8)) {
            writer.write(version + "\n" + size + "\n");
        }
    }
}
