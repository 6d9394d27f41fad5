/*
 * Reads and writes the whole memory of the NfcV tag held in MainActivity.currentTag, and reports
 * the outcome to one static listener as a JSON object. Both operations connect, ask the tag for
 * its memory layout, derive the block size from the reply, then transceive one command per block.
 * Results carry success and, on failure, a code: NFC-ERR-5 when the tag is not NfcV, NFC-ERR-3
 * when the layout reply is 10 bytes or shorter, and NFC-ERR-4 on an I/O or parse failure. The data
 * string a read produces is the input format a write expects.
 */
package com.belmevex.vn.service;

import android.app.Service;
import android.content.Intent;
import android.nfc.tech.NfcV;
import android.os.IBinder;

import com.belmevex.vn.MainActivity;
import com.belmevex.vn.listener.NfcListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NfcService extends Service {
    /**
     * Static, so setNfcListener on any instance replaces the one listener used by both static
     * operations. With no listener set, readFromTag and writeToTag return without touching the
     * tag.
     */
    private static NfcListener nfcListener;
    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    public void setNfcListener(NfcListener listener) {
        nfcListener = listener;
    }
    /**
     * Tag I/O blocks, so this runs off the UI thread. The listener is called once per call, except
     * when closing after an I/O error also fails; a RuntimeException then escapes instead.
     */
    public static void readFromTag() throws JSONException {
        if (nfcListener == null) return;

        NfcV nfcTag = NfcV.get(MainActivity.currentTag);
        List<Byte> resultBytesList = new ArrayList<>();
        JSONObject resultObject = new JSONObject();
        try {
            if (nfcTag != null) {
                if (!nfcTag.isConnected()) {
                    nfcTag.connect();
                }

                byte[] id = MainActivity.currentTag.getId();
                byte[] systemInformation = nfcTag.transceive(new byte[]{0x02, 0x2B});

                if (systemInformation.length > 10) {
                    // The block size sits in the second-to-last byte of the layout reply, stored
                    // as one less than its value: a byte of 3 gives 4-byte blocks, and with 64
                    // blocks the loop gathers 256 bytes.
                    int blockSize = systemInformation[systemInformation.length - 2] & 0xff;
                    blockSize++;
                    // The block count is reported minus one in the same way.
                    int blockCount = (systemInformation[systemInformation.length - 3] & 0xff) + 1;

                    for (int i = 0; i < blockCount; i++) {
                        byte[] commandResult;
                        // Each command is 11 bytes: two header bytes, the tag id copied into
                        // positions 2 to 9, and the block index in the last byte. The index is
                        // masked to one byte, so it can address blocks 0 to 255.
                        byte[] command = new byte[]{
                                0x20,
                                0x20,
                                0x00,
                                0x00,
                                0x00,
                                0x00,
                                0x00,
                                0x00,
                                0x00,
                                0x00,
                                (byte) (i & 0xff)
                        };

                        System.arraycopy(id, 0, command, 2, 8);
                        commandResult = nfcTag.transceive(command);
                        // A reply too short for a block, or with the error flag set, fails the read.
                        if (commandResult.length < blockSize + 1 || (commandResult[0] & 0x01) != 0) {
                            throw new IOException("Block " + i + " read failed");
                        }

                        for (int k = 0; k < blockSize; k++) {
                            // Skips the leading response flag byte of each reply.
                            resultBytesList.add(commandResult[k + 1]);
                        }
                    }

                    StringBuilder resultString = new StringBuilder();
                    resultString.append("[");
                    // Writes each byte as a signed decimal, so bytes 0x01 and 0xFE become "[1,
                    // -2]". The list is never empty here, because at least one block of at least
                    // one byte is read.
                    for (int i = 0; i < resultBytesList.size(); i++) {
                        resultString.append(resultBytesList.get(i));
                        if (i < resultBytesList.size() - 1) {
                            resultString.append(", ");
                        }
                    }
                    resultString.append("]");

                    resultObject.put("data", resultString.toString());
                    resultObject.put("success", true);
                } else {
                    resultObject.put("success", false);
                    resultObject.put("code", "NFC-ERR-3");
                }

                nfcTag.close();
            } else {
                resultObject.put("success", false);
                resultObject.put("code", "NFC-ERR-5");
            }
        } catch (IOException ex) {
            // If this close fails, its IOException is rethrown unchecked and the listener is not
            // called.
            if (nfcTag.isConnected()) {
                try {
                    nfcTag.close();
                } catch (IOException exc) {
                    throw new RuntimeException(exc);
                }
            }
            ex.printStackTrace();
            resultObject.put("success", false);
            resultObject.put("code", "NFC-ERR-4");
            resultObject.put("message", ex.getMessage());
        }

        nfcListener.onTagRead(resultObject);
    }
    /**
     * Writing starts at block 0 and covers only the blocks the data fills, leaving later blocks as
     * they were.
     */
    public static void writeToTag(String data) throws JSONException {
        JSONObject resultObject = new JSONObject();
        if (nfcListener == null) return;

        NfcV nfcTag = NfcV.get(MainActivity.currentTag);

        try {
            if (nfcTag != null) {
                if (!nfcTag.isConnected()) {
                    nfcTag.connect();
                }

                byte[] id = MainActivity.currentTag.getId();
                byte[] systemInformation = nfcTag.transceive(new byte[]{0x02, 0x2B});

                if (systemInformation.length > 10) {
                    // Expects the string readFromTag produces, such as "[1, -2, 3]". Each value
                    // must fit a signed byte, otherwise the NumberFormatException fails the write.
                    data = data.replace("[", "").replace("]", "").replace(" ", "");
                    // An empty string splits into one empty piece, which Byte.parseByte rejects,
                    // so an empty write ends as NFC-ERR-4.
                    String[] arStr = data.split(",");
                    byte[] arByte = new byte[arStr.length];
                    for (int i = 0; i < arStr.length; i++) {
                        arByte[i] = Byte.parseByte(arStr[i]);
                    }

                    int blockSize = systemInformation[systemInformation.length - 2] & 0xff;
                    blockSize++;
                    // Rounds up so a partial last block is still written: 10 bytes with 4-byte
                    // blocks need 3 blocks, the last holding 2 data bytes and 2 zero bytes of
                    // padding.
                    int blockCount = (int) Math.ceil((double) arByte.length / blockSize);

                    for (int i = 0; i < blockCount; i++) {
                        int start = i * blockSize;
                        int end = Math.min(start + blockSize, arByte.length);
                        byte[] block = Arrays.copyOfRange(arByte, start, end);

                        // pad a short block up to the full block size
                        if (block.length < blockSize) {
                            block = Arrays.copyOf(block, blockSize);
                        }

                        // Unlike the read command, this one sizes the id part from the actual id
                        // length. With an 8-byte id and 4-byte blocks it is 15 bytes: two header
                        // bytes, the id, the block index, then the block data.
                        byte[] command = new byte[3 + id.length + blockSize];
                        command[0] = 0x20;
                        command[1] = 0x21;
                        System.arraycopy(id, 0, command, 2, id.length);
                        command[2 + id.length] = (byte) (i & 0xff);
                        System.arraycopy(block, 0, command, 3 + id.length, blockSize);

                        // A reply with the error flag set, such as for a locked block, fails the write.
                        if ((nfcTag.transceive(command)[0] & 0x01) != 0) {
                            throw new IOException("Block " + i + " write failed");
                        }
                    }

                    resultObject.put("success", true);
                } else {
                    resultObject.put("success", false);
                    resultObject.put("code", "NFC-ERR-3");
                }

                nfcTag.close();
            } else {
                resultObject.put("success", false);
                resultObject.put("code", "NFC-ERR-5");
            }
        } catch (IOException | NumberFormatException ex) {
            if (nfcTag.isConnected()) {
                try {
                    nfcTag.close();
                } catch (IOException exc) {
                    throw new RuntimeException(exc);
                }
            }
            ex.printStackTrace();
            resultObject.put("success", false);
            resultObject.put("code", "NFC-ERR-4");
            resultObject.put("message", ex.getMessage());
        }

        nfcListener.onTagWritten(resultObject);
    }

}
