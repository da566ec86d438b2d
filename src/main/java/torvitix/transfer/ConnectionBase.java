/*
 * Holds the streams and state of one accepted connection and interprets its command lines. A
 * command is a line that starts with "+++" followed by a one-letter code; only "A" is handled. It
 * is a file upload whose binary payload follows the line on dataIn. A saved file is acknowledged
 * with a JSON line, which the manager's callback may rewrite or suppress before it is written
 * back.
 */
package torvitix.transfer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import torvitix.common.CommonUtils;

public class ConnectionBase {
    BufferedReader reader;
    DataOutputStream writer;
    DataInputStream dataIn;
    ConnectionManager server;
    final int version=4;
    boolean closed=false;
    boolean ready=false;
    String label="";
    int timeout=10000;

    void handleCommand(String data) {
        // Without a callback, every line is ignored.
        if (server.callback==null) return;

        String answer=null;

        // Lines shorter than four characters, or without the prefix, produce no answer.
        if (data.length()>=4 && "+++".equals(data.substring(0,3))) {
            switch (data.substring(3,4)) {
                case "A":   // Receive file data
                    try {
                        // The rest of the line after "+++A" is the file name, which may be empty.
                        String fn=data.substring(4);
                        // The payload is a big-endian 4-byte length, the format
                        // DataOutputStream.writeInt produces, followed by that many raw bytes.
                        int len=dataIn.readInt();
                        if (len<0) throw new IOException("Invalid data length: "+len);
                        // Capacity is capped at one chunk, so a large declared length is not
                        // allocated up front. For example, len 20000 with full reads copies 8192,
                        // 8192 and 3616 bytes.
                        ByteArrayOutputStream buffer=new ByteArrayOutputStream(Math.min(len, 8192));
                        byte[] chunk=new byte[8192];
                        int bytesRead;
                        int remaining=len;
                        while (remaining>0 && (bytesRead=dataIn.read(chunk, 0, Math.min(chunk.length, remaining)))>0) {
                            buffer.write(chunk, 0, bytesRead);
                            remaining-=bytesRead;
                        }
                        if (remaining>0) throw new IOException("Data ended "+remaining+" bytes early");
                        byte[] bytes=buffer.toByteArray();

                        // If saving fails, nothing is sent back.
                        if (server.callback.saveFile(bytes, fn)) {
                            JSONObject json=new JSONObject();
                            try {
                                json.put("cmd","fileSaved");
                                JSONArray datalist=new JSONArray();
                                datalist.put(fn);
                                json.put("data", datalist);
                            } catch (JSONException ex) {
                            }
                            // For a file named a.srt, the answer holds cmd "fileSaved" and data
                            // ["a.srt"].
                            answer=json.toString();
                        }
                    } catch (IOException ex) {
                        // The stream may stop mid-payload, so no later command can be read.
                        closed=true;
                    }
                    break;
            }
        }

        if (answer!=null && answer.length()>0) {
            // processCommand may change the answer; a null or empty result means nothing is
            // written.
            answer=server.callback.processCommand(answer);
            if (answer!=null && answer.length()>0) {
                try {
                    writer.write(answer.getBytes("UTF-8"));
                    writer.writeBytes(CommonUtils.LINE_SEPARATOR);
                    writer.flush();
                } catch (IOException ex) {
                }
            }
        }
    }

    public void onClose() {
    }

    public String getLabel() {
        return "Unknown";
    }

}
