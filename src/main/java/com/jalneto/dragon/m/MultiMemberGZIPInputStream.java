package com.jalneto.dragon.m;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.zip.GZIPInputStream;

/**
 * Reads every member of a concatenated .gz file, not only the first. GZIPInputStream goes on to a
 * next member only while its source reports bytes available(); this source peeks a byte to answer,
 * so a member is not missed when the underlying stream reports 0.
 */
public class MultiMemberGZIPInputStream extends GZIPInputStream {
    public MultiMemberGZIPInputStream(InputStream in) throws IOException {
        super(new PushbackInputStream(in) {
            @Override
            public int available() throws IOException {
                int b = read();
                if (b == -1) {
                    return 0;
                }
                unread(b);
                return super.available();
            }
        });
    }
}
