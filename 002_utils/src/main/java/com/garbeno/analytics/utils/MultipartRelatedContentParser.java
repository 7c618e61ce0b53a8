/*
 * Splits a multipart/related body into its parts, keyed by Content-ID, and picks the main part.
 * parse reads the Content-Type parameters and wraps the input in a BarrierInputStream on the
 * boundary delimiter, which it uses to skip the preamble and step from part to part. HttpUtils
 * reads each part's headers. Each part's data is then drained: the first chunks are kept in memory
 * and anything past the threshold goes to a temporary file, whose stream deletes the file when
 * closed. A body of any other type comes back unparsed as the main part.
 */
package com.garbeno.analytics.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Given InputStream, returns parsing information.
 * This implementation expects to parse multipart/related stream
 *
 */
public class MultipartRelatedContentParser {

    /**
     * Buffering settings for parts: the directory for temporary files, and how many bytes are read
     * before the rest of a part spills to disk.
     */
    public static class Configuration {

        public File tempDir;
        public int nTempDirThresholdBytes;

        /**
         * The defaults are the JVM temp directory and 262144 bytes. The constructor is
         * package-private, so callers outside the package get an instance through ConfigReader.
         */
        Configuration() {
            tempDir = new File(System.getProperty("java.io.tmpdir"));
            nTempDirThresholdBytes = 256 * 1024;
        }

    }

    public static class ConfigReader extends AbstractConfigReader {
        /**
         * Builds a Configuration from config, falling back to the defaults when config is null.
         */
        public static Configuration readConfig(AbstractConfig config) throws AbstractConfigException {
            return new ConfigReader()._readConfig(config);
        }

        private Configuration _readConfig(AbstractConfig config) throws AbstractConfigException {
            Configuration ret = new Configuration();

            if (config == null) {
                return ret;
            }

            // Only the threshold is read from configuration, with the current default passed as
            // the fallback; tempDir keeps its default here.
            ret.nTempDirThresholdBytes = getIntParam(config,
                    "oracle.bi.presentation.mutipartparser.attachmentinmemorythreshold", ret.nTempDirThresholdBytes,
                    false);

            return ret;
        }

    }

    /**
     * Read by parse and generateTempFile; the no-argument constructor fills it with the defaults.
     */
    Configuration config;

    /**
     * A parsed part: its headers, each name mapped to its list of values, and a stream over its
     * data.
     */
    public static class Part {

        /**
         * Document part: its headers and its data stream.
         */
        public Part(Map mapPartHeaders, InputStream isData) {
            this.headers = mapPartHeaders;
            this.is = isData;
        }

        public Part() {
        }

        /**
         * Returns null when there are no headers, no entry for name, or an empty value list;
         * otherwise returns the first value.
         */
        public String getFirstHeaderValue(String name) {
            if (headers == null) {
                return null;
            }

            ArrayList valueList = headers.get(name);
            if (valueList == null) {
                return null;
            }
            if (valueList.size() == 0) {
                return null;
            }

            return (String) valueList.get(0);
        }

        public Map<String, ArrayList<String>> headers;
        public InputStream is;

    }

    /**
     * Result of parse: every part keyed by content id, plus the part chosen as main.
     */
    public static class ParsingResult {

        public Map<String, Part> m_mapParts;

        public Part mainPart;

        public ParsingResult() {
            m_mapParts = new TreeMap<String, Part>();
        }

    }

    public MultipartRelatedContentParser() {
        config = new Configuration();
    }

    public MultipartRelatedContentParser(Configuration config) {
        this.config = config;
    }
    
    /**
     * The file goes in config.tempDir, with a generated name built from the given prefix and
     * suffix.
     */
    private File generateTempFile() throws IOException
    {
        return File.createTempFile("bipsmutipartpart", ".tmp", config.tempDir);
    }

    /**
     * Close hook for a spilled part: it deletes the part's temp file once the file stream has been
     * closed, so the file lasts only until the consumer closes the part's stream.
     */
    private static class NotifyInputStreamSinkImpl extends NotifyInputStream.NotifySink {
        private File m_f;

        public NotifyInputStreamSinkImpl(File f) {
            m_f = f;
        }

        @Override
        public void onAfterClose() throws IOException {
            // The boolean result of delete is not checked; the earlier deleteOnExit remains
            // registered for the same file.
            m_f.delete();
        };

    };

    /**
     * Each part is read to its end before the next one is parsed, so the returned part streams no
     * longer read from inputStream. Only the non-multipart path hands inputStream itself back.
     */
    public ParsingResult parse(Map<String, ArrayList<String>> mapHeaders,
            InputStream inputStream) throws Exception {

        // Content-Type: Multipart/Related;
        // boundary=Message-Boundary-168;
        // type="Application/Mediaplus-Catalog+XML";
        // start=<catalogversion@example.com>
        //
        ArrayList<String> typeList = mapHeaders.get("Content-Type");
        // Only the first Content-Type value is considered; a missing or empty list is treated as
        // not multipart.
        String type = null;
        ParsingResult ret = new ParsingResult();
        if (typeList != null && typeList.size() > 0) {
            type = typeList.get(0);
        }

        // The prefix test ignores case, so a value such as "Multipart/Related; boundary=..."
        // qualifies.
        if ((type != null) && type.toLowerCase().startsWith("multipart/related")) {

            Map<String, String> mapTypeParams = HttpUtils.splitCompositeHttpHeaderValue(type);
            String strBoundary = mapTypeParams.get("boundary");
            String strStart = mapTypeParams.get("start");

            // The delimiter includes the CRLF before "--", so the line break ahead of a boundary
            // is not counted as part data; for example, boundary Message-Boundary-168 becomes
            // "\r\n--Message-Boundary-168".
            byte[] boundaryBytes = ("\r\n--" + strBoundary).getBytes("UTF-8");

            BarrierInputStream barrierInputStream = new BarrierInputStream(boundaryBytes, boundaryBytes.length, inputStream);

            // skip the preamble
            while (!barrierInputStream.isAtBarrier()) {
                // Skipping zero bytes while not at a boundary means the input ended before any
                // boundary appeared, so the body is rejected.
                if (barrierInputStream.skip(4096) == 0 && !barrierInputStream.isAtBarrier()) {
                    throw new RuntimeException("Invalid Multipart content");
                }
            }

            while (true) {
                // On the first pass the preamble loop has left the stream at a boundary; on later
                // passes, draining the previous part's data has.
                if (barrierInputStream.isAtBarrier()) {
                    barrierInputStream.skipBarrier();
                }
                HttpUtils.MultipartPartData partData = HttpUtils.startReadingMultipartRelatedPart(barrierInputStream);
                String strContentId = partData.getFirstHeaderValue("content-id");
                String strContentType = partData.getFirstHeaderValue("content-type");

                // The check rests only on these two headers, so a part that has neither also ends
                // the loop, and any parts after it are not read.
                if ((strContentId == null) && (strContentType == null)) {
                    // means there's nothing more that starts with the content
                    // boundary
                    // this is an empty last part
                    break;
                }
                InputStream is = partData.dataStream;
                Part part;
                {
                    // memStream holds the head of the part; os and tempFile stay null unless the
                    // data grows past the threshold.
                    ByteArrayOutputStream memStream = new ByteArrayOutputStream();
                    File tempFile = null;
                    OutputStream os = null;
                    byte[] buffer = new byte[4096];
                    long dwRead = 0;
                    while (true) {
                        // Read the portion of data
                        int cb = is.read(buffer);

                        // A read of zero bytes is neither stored nor treated as the end, so the
                        // loop simply reads again.
                        if (cb > 0) {
                            // Once the in-memory threshold is exceeded, the
                            // rest of the data goes to a temporary file
                            if (dwRead > config.nTempDirThresholdBytes) {
                                // The test uses the count before the current chunk, so memory can
                                // hold one extra chunk. With the default 262144 and 4096-byte
                                // reads, 65 chunks (266240 bytes) stay in memory before the file
                                // opens. Since dwRead only grows, every later chunk goes to the
                                // file.
                                if (os == null) {
                                    tempFile = generateTempFile();
                                    // Registers the file for deletion at JVM exit, in addition to
                                    // the close hook.
                                    tempFile.deleteOnExit();
                                    os = new BufferedOutputStream(new FileOutputStream(tempFile));
                                }
                                os.write(buffer, 0, cb);
                            } else {
                                memStream.write(buffer, 0, cb);
                            }

                            dwRead += cb;
                        } else if (cb < 0) {
                            // End of Stream
                            break;
                        }
                    }

                    if (os != null) {
                        // Closing flushes the buffered writes before the same file is reopened for
                        // reading.
                        os.close();
                    }

                    ByteArrayInputStream bais = new ByteArrayInputStream(memStream.toByteArray());
                    InputStream finalStream;
                    if (os == null) {
                        // No file has been created
                        finalStream = bais;
                    } else {
                        // The in-memory head and the file-backed tail are passed to
                        // DualInputStream in that order; the temp file is deleted when the
                        // NotifyInputStream around it is closed.
                        finalStream = new DualInputStream(bais, new BufferedInputStream(new NotifyInputStream(new FileInputStream(tempFile),
                                new NotifyInputStreamSinkImpl(tempFile))));
                    }
                    part = new Part();
                    part.headers = partData.headers;
                    part.is = finalStream;
                }
                // A part without a Content-ID is stored under "", and a repeated id replaces the
                // earlier entry in the map. mainPart, however, keeps pointing to the first part
                // read.
                ret.m_mapParts.put(strContentId == null ? "" : strContentId, part);
                if (ret.mainPart == null) // without a start parameter the first part is the main one
                    ret.mainPart = part;
            }
            // With a start parameter, the main part is found by an exact match on the stored
            // Content-ID string; if no part matches, mainPart becomes null.
            if (strStart != null)
                ret.mainPart = ret.m_mapParts.get(strStart);
        } else {
            // For other content types nothing is read: the request headers and stream become the
            // main part, and m_mapParts stays empty.
            ret.mainPart = new Part(mapHeaders, inputStream);
        }

        return ret;
    }

}
