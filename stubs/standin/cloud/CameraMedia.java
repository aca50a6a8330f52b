/*
 * Part of the cloud stand-in (see CloudServer): the media of the camera service, made here at
 * start and never fetched. A still image is a JPEG drawn in code; a clip is a short H.264 video
 * whose frames are coded as uncompressed (I_PCM) macroblocks, so no encoder is needed, packed
 * both as an MP4 file (progressive playback and download) and as one MPEG-TS segment behind an
 * HLS playlist.
 */
package standin.cloud;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

final class CameraMedia {

    static final int WIDTH = 128;
    static final int HEIGHT = 72;
    static final int FPS = 4;
    static final int SECONDS = 3;

    private static final int MB_COLUMNS = WIDTH / 16;
    private static final int MB_ROWS = (HEIGHT + 15) / 16;
    private static final int TS_VIDEO_PID = 0x100;
    private static final int TS_PMT_PID = 0x1000;

    private final byte[] mSps;
    private final byte[] mPps;
    private final byte[][] mFrames;
    private final byte[] mMp4;
    private final byte[] mTs;

    CameraMedia() throws IOException {
        mSps = sps();
        mPps = pps();
        mFrames = new byte[FPS * SECONDS][];
        for (int i = 0; i < mFrames.length; i++) {
            mFrames[i] = idrSlice(i);
        }
        mMp4 = buildMp4();
        mTs = buildTs();
    }

    byte[] mp4() {
        return mMp4;
    }

    byte[] ts() {
        return mTs;
    }

    /** A VOD media playlist of one segment, named relative to the playlist. */
    static byte[] playlist(String segment) {
        String text = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SECONDS + "\n"
                + "#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n"
                + "#EXTINF:" + SECONDS + ".0,\n" + segment + "\n#EXT-X-ENDLIST\n";
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A still picture of a camera's view: a sky and a ground in the camera's colour and a bright
     * box whose place follows the given number (the capture time or the clip), so each capture
     * differs from the one before.
     */
    static byte[] jpeg(int width, int height, int rgb, long seed) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Color base = new Color(rgb);
        g.setColor(base.brighter());
        g.fillRect(0, 0, width, height / 2);
        g.setColor(base.darker());
        g.fillRect(0, height / 2, width, height - height / 2);
        int box = Math.max(4, height / 4);
        int x = Math.floorMod(seed, Math.max(1, width - box));
        g.setColor(Color.WHITE);
        g.fillRect(x, height / 2 - box / 2, box, box);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(image, "jpg", out)) {
            throw new IOException("no JPEG writer");
        }
        return out.toByteArray();
    }

    //region H.264
    /** Bits of one NAL unit's payload (RBSP), with Exp-Golomb codes. */
    private static final class Bits {
        private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
        private int mCurrent;
        private int mCount;

        void u(int bits, long value) {
            for (int i = bits - 1; i >= 0; i--) {
                mCurrent = (mCurrent << 1) | (int) ((value >> i) & 1);
                if (++mCount == 8) {
                    mOut.write(mCurrent);
                    mCurrent = 0;
                    mCount = 0;
                }
            }
        }

        void ue(int value) {
            int code = value + 1;
            int length = 32 - Integer.numberOfLeadingZeros(code);
            u(length - 1, 0);
            u(length, code);
        }

        void se(int value) {
            ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        boolean aligned() {
            return mCount == 0;
        }

        void alignZero() {
            while (mCount != 0) {
                u(1, 0);
            }
        }

        void trailing() {
            u(1, 1);
            alignZero();
        }

        byte[] nal(int refIdc, int type) {
            byte[] rbsp = mOut.toByteArray();
            ByteArrayOutputStream out = new ByteArrayOutputStream(rbsp.length + 16);
            out.write((refIdc << 5) | type);
            int zeros = 0;
            for (byte b : rbsp) {
                // emulation prevention: 00 00 followed by 00..03 gets a 03 between
                if (zeros >= 2 && (b & 0xFF) <= 3) {
                    out.write(3);
                    zeros = 0;
                }
                out.write(b);
                zeros = b == 0 ? zeros + 1 : 0;
            }
            return out.toByteArray();
        }
    }

    /** Baseline profile, level 3.0, frame-only, the picture cropped to WIDTH x HEIGHT. */
    private static byte[] sps() {
        Bits b = new Bits();
        b.u(8, 66);          // profile_idc: baseline
        b.u(8, 0xC0);        // constraint_set0 and 1
        b.u(8, 30);          // level_idc: 3.0
        b.ue(0);             // seq_parameter_set_id
        b.ue(0);             // log2_max_frame_num_minus4
        b.ue(2);             // pic_order_cnt_type
        b.ue(0);             // max_num_ref_frames
        b.u(1, 0);           // gaps_in_frame_num_value_allowed_flag
        b.ue(MB_COLUMNS - 1);
        b.ue(MB_ROWS - 1);
        b.u(1, 1);           // frame_mbs_only_flag
        b.u(1, 1);           // direct_8x8_inference_flag
        int cropBottom = (MB_ROWS * 16 - HEIGHT) / 2;
        b.u(1, cropBottom > 0 ? 1 : 0);
        if (cropBottom > 0) {
            b.ue(0);
            b.ue(0);
            b.ue(0);
            b.ue(cropBottom);
        }
        b.u(1, 0);           // vui_parameters_present_flag
        b.trailing();
        return b.nal(3, 7);
    }

    private static byte[] pps() {
        Bits b = new Bits();
        b.ue(0);             // pic_parameter_set_id
        b.ue(0);             // seq_parameter_set_id
        b.u(1, 0);           // entropy_coding_mode_flag: CAVLC
        b.u(1, 0);           // bottom_field_pic_order_in_frame_present_flag
        b.ue(0);             // num_slice_groups_minus1
        b.ue(0);             // num_ref_idx_l0_default_active_minus1
        b.ue(0);             // num_ref_idx_l1_default_active_minus1
        b.u(1, 0);           // weighted_pred_flag
        b.u(2, 0);           // weighted_bipred_idc
        b.se(0);             // pic_init_qp_minus26
        b.se(0);             // pic_init_qs_minus26
        b.se(0);             // chroma_qp_index_offset
        b.u(1, 1);           // deblocking_filter_control_present_flag
        b.u(1, 0);           // constrained_intra_pred_flag
        b.u(1, 0);           // redundant_pic_cnt_present_flag
        b.trailing();
        return b.nal(3, 8);
    }

    /** One IDR picture: a grey scene with a bright square that moves a step each frame. */
    private static byte[] idrSlice(int frame) {
        Bits b = new Bits();
        b.ue(0);             // first_mb_in_slice
        b.ue(7);             // slice_type: I, all slices
        b.ue(0);             // pic_parameter_set_id
        b.u(4, 0);           // frame_num
        b.ue(frame & 1);     // idr_pic_id, differs between neighbouring IDR pictures
        b.u(1, 0);           // no_output_of_prior_pics_flag
        b.u(1, 0);           // long_term_reference_flag
        b.se(0);             // slice_qp_delta
        b.ue(1);             // disable_deblocking_filter_idc
        int box = 24;
        int boxX = (frame * (WIDTH - box)) / Math.max(1, FPS * SECONDS - 1);
        int boxY = (HEIGHT - box) / 2;
        for (int mbY = 0; mbY < MB_ROWS; mbY++) {
            for (int mbX = 0; mbX < MB_COLUMNS; mbX++) {
                b.ue(25);    // mb_type: I_PCM
                b.alignZero();
                for (int y = 0; y < 16; y++) {
                    for (int x = 0; x < 16; x++) {
                        int px = mbX * 16 + x;
                        int py = mbY * 16 + y;
                        boolean inBox = px >= boxX && px < boxX + box && py >= boxY && py < boxY + box;
                        b.u(8, inBox ? 220 : py < HEIGHT / 2 ? 150 : 90);
                    }
                }
                for (int i = 0; i < 128; i++) {
                    b.u(8, i < 64 ? 110 : 140); // Cb then Cr: a warm tint
                }
            }
        }
        b.trailing();
        return b.nal(3, 5);
    }
    //endregion

    //region MP4
    private static final class Box {
        final ByteArrayOutputStream mOut = new ByteArrayOutputStream();

        Box u8(int v) {
            mOut.write(v);
            return this;
        }

        Box u16(int v) {
            return u8(v >> 8).u8(v);
        }

        Box u32(long v) {
            return u16((int) (v >> 16) & 0xFFFF).u16((int) v & 0xFFFF);
        }

        Box bytes(byte[] data) {
            mOut.write(data, 0, data.length);
            return this;
        }

        Box text(String s) {
            return bytes(s.getBytes(StandardCharsets.US_ASCII));
        }

        Box zeros(int n) {
            return bytes(new byte[n]);
        }

        Box matrix() {
            return u32(0x10000).u32(0).u32(0).u32(0).u32(0x10000).u32(0).u32(0).u32(0).u32(0x40000000);
        }

        Box box(String type, Box... children) {
            Box box = new Box();
            int size = 8;
            for (Box child : children) {
                size += child.mOut.size();
            }
            box.u32(size).text(type);
            for (Box child : children) {
                box.bytes(child.mOut.toByteArray());
            }
            return box;
        }

        byte[] toByteArray() {
            return mOut.toByteArray();
        }
    }

    private static Box box(String type, Box... children) {
        return new Box().box(type, children);
    }

    private byte[] buildMp4() {
        int timescale = 90000;
        int delta = timescale / FPS;
        int count = mFrames.length;
        long duration = (long) delta * count;

        Box ftyp = box("ftyp", new Box().text("isom").u32(512).text("isomiso2avc1mp41"));
        Box mdatPayload = new Box();
        Box stsz = new Box().u32(0).u32(0).u32(count);
        for (byte[] frame : mFrames) {
            mdatPayload.u32(frame.length).bytes(frame);
            stsz.u32(4 + frame.length);
        }

        Box avcC = box("avcC", new Box().u8(1).u8(mSps[1]).u8(mSps[2]).u8(mSps[3]).u8(0xFF)
                .u8(0xE1).u16(mSps.length).bytes(mSps).u8(1).u16(mPps.length).bytes(mPps));
        Box avc1 = box("avc1", new Box().zeros(6).u16(1).zeros(16).u16(WIDTH).u16(HEIGHT)
                .u32(0x480000).u32(0x480000).u32(0).u16(1).zeros(32).u16(0x18).u16(0xFFFF), avcC);
        Box stsd = box("stsd", new Box().u32(0).u32(1), avc1);
        Box stts = box("stts", new Box().u32(0).u32(1).u32(count).u32(delta));
        Box stsc = box("stsc", new Box().u32(0).u32(1).u32(1).u32(count).u32(1));

        // the chunk offset depends on the size of moov, which holds it: build moov once to measure
        long mvhdDuration = duration * 1000 / timescale;
        Box moov = null;
        for (int pass = 0; pass < 2; pass++) {
            long offset = ftyp.toByteArray().length + (moov == null ? 0 : moov.toByteArray().length) + 8;
            Box stco = box("stco", new Box().u32(0).u32(1).u32(offset));
            Box stbl = box("stbl", stsd, stts, stsc, box("stsz", stsz), stco);
            Box dinf = box("dinf", box("dref", new Box().u32(0).u32(1), box("url ", new Box().u32(1))));
            Box minf = box("minf", box("vmhd", new Box().u32(1).zeros(8)), dinf, stbl);
            Box hdlr = box("hdlr", new Box().u32(0).u32(0).text("vide").zeros(12).text("VideoHandler").u8(0));
            Box mdhd = box("mdhd", new Box().u32(0).u32(0).u32(0).u32(timescale).u32(duration).u16(0x55C4).u16(0));
            Box mdia = box("mdia", mdhd, hdlr, minf);
            Box tkhd = box("tkhd", new Box().u32(3).u32(0).u32(0).u32(1).u32(0).u32(mvhdDuration).zeros(8)
                    .u16(0).u16(0).u16(0).u16(0).matrix().u32(WIDTH << 16).u32(HEIGHT << 16));
            Box mvhd = box("mvhd", new Box().u32(0).u32(0).u32(0).u32(1000).u32(mvhdDuration)
                    .u32(0x10000).u16(0x100).zeros(10).matrix().zeros(24).u32(2));
            moov = box("moov", mvhd, box("trak", tkhd, mdia));
        }
        Box file = new Box().bytes(ftyp.toByteArray()).bytes(moov.toByteArray())
                .bytes(box("mdat", mdatPayload).toByteArray());
        return file.toByteArray();
    }
    //endregion

    //region MPEG-TS
    private final int[] mContinuity = new int[0x2000];

    private byte[] buildTs() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        psi(out, 0, new Box().u8(0).u16(0xB00D).u16(1).u8(0xC1).u8(0).u8(0)
                .u16(1).u16(0xE000 | TS_PMT_PID));
        psi(out, TS_PMT_PID, new Box().u8(2).u16(0xB012).u16(1).u8(0xC1).u8(0).u8(0)
                .u16(0xE000 | TS_VIDEO_PID).u16(0xF000).u8(0x1B).u16(0xE000 | TS_VIDEO_PID).u16(0xF000));
        int delta = 90000 / FPS;
        byte[] startCode = {0, 0, 0, 1};
        for (int i = 0; i < mFrames.length; i++) {
            long pts = 90000L + (long) i * delta;
            Box es = new Box().bytes(startCode).u8(0x09).u8(0xF0)
                    .bytes(startCode).bytes(mSps).bytes(startCode).bytes(mPps)
                    .bytes(startCode).bytes(mFrames[i]);
            Box pes = new Box().u8(0).u8(0).u8(1).u8(0xE0).u16(0).u8(0x80).u8(0x80).u8(5)
                    .u8((int) (0x21 | ((pts >> 29) & 0x0E))).u8((int) (pts >> 22))
                    .u8((int) (((pts >> 14) & 0xFE) | 1)).u8((int) (pts >> 7))
                    .u8((int) (((pts << 1) & 0xFE) | 1)).bytes(es.toByteArray());
            byte[] data = pes.toByteArray();
            int offset = 0;
            boolean first = true;
            while (offset < data.length) {
                offset += packet(out, TS_VIDEO_PID, first, first ? pts - 9000 : -1, data, offset);
                first = false;
            }
        }
        return out.toByteArray();
    }

    /** A PSI table (without its CRC) in one packet, with a pointer field and 0xFF padding. */
    private void psi(ByteArrayOutputStream out, int pid, Box section) {
        byte[] body = section.toByteArray();
        long crc = crc32(body);
        byte[] payload = new Box().u8(0).bytes(body).u32(crc).toByteArray();
        out.write(0x47);
        out.write(0x40 | (pid >> 8));
        out.write(pid & 0xFF);
        out.write(0x10 | nextContinuity(pid));
        out.write(payload, 0, payload.length);
        for (int i = payload.length; i < 184; i++) {
            out.write(0xFF);
        }
    }

    /** One 188-byte packet of a PES; stuffing goes into the adaptation field. Returns bytes used. */
    private int packet(ByteArrayOutputStream out, int pid, boolean start, long pcr, byte[] data, int offset) {
        int remaining = data.length - offset;
        int minField = pcr >= 0 ? 8 : 0;
        int payload = Math.min(remaining, 184 - minField);
        int field = 184 - payload;
        out.write(0x47);
        out.write((start ? 0x40 : 0) | (pid >> 8));
        out.write(pid & 0xFF);
        out.write((field > 0 ? 0x30 : 0x10) | nextContinuity(pid));
        if (field > 0) {
            out.write(field - 1);
            if (field > 1) {
                out.write(pcr >= 0 ? 0x10 : 0x00);
                int written = 1;
                if (pcr >= 0) {
                    out.write((int) (pcr >> 25));
                    out.write((int) (pcr >> 17));
                    out.write((int) (pcr >> 9));
                    out.write((int) (pcr >> 1));
                    out.write((int) (((pcr & 1) << 7) | 0x7E));
                    out.write(0);
                    written += 6;
                }
                for (int i = written; i < field - 1; i++) {
                    out.write(0xFF);
                }
            }
        }
        out.write(data, offset, payload);
        return payload;
    }

    private int nextContinuity(int pid) {
        int value = mContinuity[pid];
        mContinuity[pid] = (value + 1) & 0x0F;
        return value;
    }

    /** CRC-32/MPEG-2 of a PSI section. */
    private static long crc32(byte[] data) {
        int crc = 0xFFFFFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 24;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
        }
        return crc & 0xFFFFFFFFL;
    }
    //endregion
}
