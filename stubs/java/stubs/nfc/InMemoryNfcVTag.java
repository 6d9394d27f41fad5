package stubs.nfc;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for an ISO 15693 (NfcV) tag, a device that isn't here. It is the tag's end of the
 * tag service that android.nfc talks to: an in-memory tag of blockCount blocks of blockSize
 * bytes that answers get system information (0x2B), read single block (0x20) and write single
 * block (0x21). A tag made with no blocks reports no memory size. A protected block answers
 * reads and writes with an error reply. Once removed, every exchange fails as with a tag that has
 * left the field.
 */
public class InMemoryNfcVTag implements InvocationHandler {
    private final byte[] id;
    private final byte[][] blocks;
    private final Set<Integer> protectedBlocks = new HashSet<>();
    private boolean present = true;

    public InMemoryNfcVTag(byte[] id, int blockCount, int blockSize) {
        this.id = id;
        this.blocks = new byte[blockCount][blockSize];
    }

    public Tag toTag() {
        Bundle extras = new Bundle();
        extras.putByte(NfcV.EXTRA_RESP_FLAGS, (byte) 0);
        extras.putByte(NfcV.EXTRA_DSFID, (byte) 0);
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class}, this);
        Tag tag = new Tag(id, new int[]{TagTechnology.NFC_V}, new Bundle[]{extras}, 1, 0, service);
        // Robolectric's BasicTagTechnology connects without telling the tag, whose transceive
        // then refuses; the tag comes with NfcV already selected.
        tag.setConnectedTechnology(TagTechnology.NFC_V);
        return tag;
    }

    public void remove() {
        present = false;
    }

    public void protect(int index) {
        protectedBlocks.add(index);
    }

    public byte[] block(int index) {
        return blocks[index].clone();
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "transceive":
                return transceive((byte[]) args[1]);
            case "isPresent":
                return present;
            case "asBinder":
                return null;
        }
        Class<?> type = method.getReturnType();
        if (type == boolean.class) return true;
        if (type == int.class) return 0;
        return null;
    }

    private TransceiveResult transceive(byte[] command) {
        boolean addressed = (command[0] & 0x20) != 0;
        if (!present || (addressed && !Arrays.equals(id, Arrays.copyOfRange(command, 2, 10)))) {
            return new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null);
        }
        int offset = addressed ? 10 : 2;
        if ((command[1] == 0x20 || command[1] == 0x21) && protectedBlocks.contains(command[offset] & 0xff)) {
            return answer(new byte[]{0x01, 0x0F});
        }
        switch (command[1]) {
            case 0x2B:
                if (blocks.length == 0) {
                    byte[] answer = new byte[2 + id.length];
                    System.arraycopy(id, 0, answer, 2, id.length);
                    return answer(answer);
                }
                byte[] info = new byte[7 + id.length];
                info[1] = 0x0F;
                System.arraycopy(id, 0, info, 2, id.length);
                info[info.length - 3] = (byte) (blocks.length - 1);
                info[info.length - 2] = (byte) (blocks[0].length - 1);
                return answer(info);
            case 0x20: {
                byte[] block = blocks[command[offset] & 0xff];
                byte[] answer = new byte[1 + block.length];
                System.arraycopy(block, 0, answer, 1, block.length);
                return answer(answer);
            }
            case 0x21: {
                byte[] block = blocks[command[offset] & 0xff];
                System.arraycopy(command, offset + 1, block, 0, block.length);
                return answer(new byte[]{0});
            }
            default:
                return answer(new byte[]{0x01, 0x01});
        }
    }

    private static TransceiveResult answer(byte[] data) {
        return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, data);
    }
}
