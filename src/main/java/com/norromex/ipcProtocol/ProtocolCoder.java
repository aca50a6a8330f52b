/*
 * Encrypts outgoing packets and decrypts incoming ones in two layers. The payload is XORed with a
 * one-byte key stored in the packet head, then the 16-byte head is AES-128 encrypted with the
 * 16-byte psw, so a receiver must decrypt the head before it can read the XOR key. EncryptPacket
 * expects a 4-byte stream header in front of the head, while DecryptPacket expects the buffer to
 * start at the head. The IO-control XOR key sits in a static field and advances with each IO
 * packet encrypted.
 */
package com.norromex.ipcProtocol;

import com.decoder.util.AESCodec;
import com.p2p.extend.AVFrameHead;
import com.p2p.extend.AVIOCtrlHead;
import com.p2p.extend.AVStreamIOHead;

import java.util.Arrays;

public class ProtocolCoder {
    private static byte m_nextXorKeyForAudio = 3;
    /**
     * Starts at 2. Each type-4 packet uses it and then replaces it with byte 0 XOR the key; for
     * example, a byte 0 of 0x1A gives 0x1A ^ 0x02 = 0x18.
     */
    private static byte m_nextXorKeyForIO = 2;

    public ProtocolCoder() {
    }

    public static void EncryptPacket(byte[] buftmp, int dataSize, byte[] psw) {
        int i;
        // Packets shorter than the stream header plus the 16-byte head are left untouched.
        if (dataSize < 20) {
            return;
        }
        AVStreamIOHead head = new AVStreamIOHead();
        head.setData(buftmp);
        switch (head.getStreamIOType()) {
            case 3:
                AVFrameHead afh = new AVFrameHead();
                afh.setData(buftmp, 4);
                if (afh.getDataSize() > 0) {
                    // Frame packets of type 3 always carry key byte 0 at offset 8.
                    buftmp[8] = 0;
                    m_nextXorKeyForAudio = (byte) ((buftmp[0] ^ (buftmp[8] & 255)) & 255);
                    for (i = 20; i < afh.getDataSize() + 20; i++) {
                        buftmp[i] = (byte) (buftmp[i] ^ (buftmp[8] & 255));
                    }
                    break;
                }
                break;
            case 4:
                AVIOCtrlHead ioctrlHead = new AVIOCtrlHead();
                ioctrlHead.setData(buftmp, 4);
                if (ioctrlHead.getDataSize() > 0) {
                    buftmp[8] = m_nextXorKeyForIO;
                    m_nextXorKeyForIO = (byte) ((buftmp[0] ^ (buftmp[8] & 255)) & 255);
                    for (i = 20; i < ioctrlHead.getDataSize() + 20; i++) {
                        buftmp[i] = (byte) (buftmp[i] ^ (buftmp[8] & 255));
                    }
                    break;
                }
                break;
            default:
                break;
        }
        // Bytes 4-19, the head including its XOR key, are AES-encrypted last. They are replaced
        // only when AES_Encrypt returns a positive length, so on failure the head stays plain
        // while the payload is already XORed.
        byte[] passIn = new byte[32];
        byte[] passOut = new byte[16];
        Arrays.fill(passIn, (byte) 0);
        System.arraycopy(buftmp, 4, passOut, 0, 16);
        int nLen = AESCodec.AES_Encrypt(128, passOut, 16, psw, 16, passIn);
        if (nLen > 0) {
            System.arraycopy(passIn, 0, buftmp, 4, 16);
        }
    }

    /**
     * Returns 0 on success and -1 for a type other than 2, 3 or 4. It returns -2 when dataSize is
     * under 16, when AES fails, or when the head's data size plus 16 differs from dataSize. The
     * decrypted head is written into buftmp before that size check, so a -2 from a mismatch leaves
     * buftmp partly changed.
     */
    public static int DecryptPacket(int nPacketType, byte[] buftmp, int dataSize, byte[] psw) {
        byte xorcode;
        int i;
        switch (nPacketType) {
            case 2:
            case 3:
                if (dataSize < 16) {
                    return -2;
                }
                byte[] passIn = new byte[16];
                byte[] passOut = new byte[32];
                System.arraycopy(buftmp, 0, passIn, 0, 16);
                int nLen = AESCodec.AES_Decrypt(128, passIn, 16, psw, 16, passOut);
                if (nLen <= 0) {
                    return -2;
                }
                System.arraycopy(passOut, 0, buftmp, 0, 16);
                AVFrameHead afh = new AVFrameHead();
                afh.setData(passOut, 0);
                xorcode = afh.getXorKey();
                if (afh.getDataSize() + 16 != dataSize) {
                    return -2;
                }
                for (i = 16; i < dataSize; i++) {
                    buftmp[i] = (byte) (buftmp[i] ^ (xorcode & 255));
                }
                break;
            case 4:
                if (dataSize < 16) {
                    return -2;
                }
                byte[] passIn2 = new byte[16];
                byte[] passOut2 = new byte[32];
                System.arraycopy(buftmp, 0, passIn2, 0, 16);
                int nLenRecv = AESCodec.AES_Decrypt(128, passIn2, 16, psw, 16, passOut2);
                if (nLenRecv <= 0) {
                    return -2;
                }
                System.arraycopy(passOut2, 0, buftmp, 0, 16);
                AVIOCtrlHead ioh = new AVIOCtrlHead();
                ioh.setData(passOut2, 0);
                xorcode = ioh.getXorKey();
                if (ioh.getDataSize() + 16 != dataSize) {
                    return -2;
                }
                for (i = 16; i < dataSize; i++) {
                    buftmp[i] = (byte) (buftmp[i] ^ xorcode);
                }
                break;
            default:
                return -1;
        }
        return 0;
    }
}
