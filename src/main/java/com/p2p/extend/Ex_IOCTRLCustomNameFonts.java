/*
 * Renders a camera name, and also a 128-character ASCII font, into alpha-only bitmaps and packs
 * them as raw OSD blocks for a device command. getData is the main path: it brackets the name
 * through setName, puts the encoded name from Ex_IOCTRLCustomName in the first 128 bytes, then
 * appends one rendered block each at the large, middle and small sizes. Each block is a 12-byte
 * header of three little-endian ints (character width, character height, pixel count), followed by
 * one alpha byte per pixel in row order. The remaining methods write bytes to external storage or
 * show a bitmap in a dialog so the output can be checked.
 */
package com.p2p.extend;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class Ex_IOCTRLCustomNameFonts {
    public static final int COMMAND = 0x21C;
    public static final int LEN_NAME = 128;
    public static final int FONT_SIZE_SMALL = 12;
    public static final int FONT_SIZE_MIDDLE = 24;
    public static final int FONT_SIZE_LARGE = 32;
    private String mCustomName = "";

    public static byte[] getData(String uid, String name){
        Ex_IOCTRLCustomNameFonts fonts =  new Ex_IOCTRLCustomNameFonts();
        fonts.setName(name);

        byte[] customNameRaw = new Ex_IOCTRLCustomName().getByteCustomName(uid, name);
        byte[] camNameRawLarge = fonts.getCamNameRaw(FONT_SIZE_LARGE);
        byte[] camNameRawMiddle = fonts.getCamNameRaw(FONT_SIZE_MIDDLE);
        byte[] camNameRawSmall = fonts.getCamNameRaw(FONT_SIZE_SMALL);

        // The name area is a fixed 128 bytes; a shorter encoded name leaves the rest zero, since
        // new arrays start zeroed.
        byte[] rawData = new byte[128 + camNameRawLarge.length
                + camNameRawMiddle.length + camNameRawSmall.length];

        System.arraycopy(customNameRaw, 0, rawData, 0, customNameRaw.length);

        int offset = 128;
        System.arraycopy(camNameRawLarge,0,rawData,offset,camNameRawLarge.length);
        offset += camNameRawLarge.length;
        System.arraycopy(camNameRawMiddle,0,rawData,offset,camNameRawMiddle.length);
        offset += camNameRawMiddle.length;
        System.arraycopy(camNameRawSmall,0,rawData,offset,camNameRawSmall.length);

        return rawData;
    }

    public void setName(String cameraName){
        // The brackets are part of the drawn text, so Cam1 is rendered as [Cam1]; getCamNameRaw
        // reads this field, so setName must run first or the empty default is drawn.
        mCustomName = "[" + cameraName + "]";
    }

    private Paint getPaint(float paintSize, int color){
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(paintSize);
        // Bold monospace gives every glyph the same width, which asciiAsBitmap relies on when it
        // measures only A.
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.LEFT);

        return paint;
    }

    private Bitmap textAsBitmap(String name, float textSize, int color) {
        Paint paint = getPaint(textSize, color);

        float baseline = -paint.ascent(); // ascent() is negative
        float width = paint.measureText(name);
        // The size is the text width by ascent plus descent, each rounded to nearest; drawing at
        // the baseline of minus ascent keeps the tallest glyphs inside the top edge.
        Bitmap image = Bitmap.createBitmap((int) (width + 0.5f),
                (int) (baseline + paint.descent() + 0.5f), Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(image);
        canvas.drawText(name, 0, baseline, paint);
        return image;
    }

    private byte[] getOsdRaw(Bitmap camName, int charWidth, int charHeight) {
        int width = camName.getWidth();
        int height = camName.getHeight();

        byte[] osdRaw = new byte[12 + width * height];
        Arrays.fill(osdRaw, (byte) 0);

        int offset = 0;
        // For a name block the character size is the whole bitmap, so a 100 by 38 image gives a
        // header of 100, 38 and 3800, and a 3812-byte block.
        System.arraycopy(Packet.intToByteArray_Little(charWidth), 0, osdRaw, offset, 4);
        offset += 4;
        System.arraycopy(Packet.intToByteArray_Little(charHeight), 0, osdRaw, offset, 4);
        offset += 4;
        System.arraycopy(Packet.intToByteArray_Little(width * height), 0, osdRaw, offset, 4);
        offset += 4;

        for(int y = 0; y < height; y++){
            for(int x = 0; x < width; x++){
                int c = camName.getPixel(x, y);
                // getPixel returns ARGB, and the arithmetic shift leaves the alpha in the low
                // byte, so the byte cast stores coverage from 0 to 255, with full coverage as
                // 0xFF.
                c = (c >> 24);
                osdRaw[offset] = (byte) c;

                offset++;
            }
        }

        return osdRaw;
    }

    private byte[] asciiAsBitmap(float textSize, int color){
        String asciiChar = "A";
        Paint paint = getPaint(textSize, color);

        float baseline = -paint.ascent();
        int charW = (int)paint.measureText(asciiChar);
        int charH = (int) (baseline + paint.descent() + 0.5f);

        // Glyphs are stacked in one column of 128 cells, with code i at row charH times i; charW
        // is truncated while charH is rounded, and a charW of 10 with a charH of 20 gives 25600
        // pixel bytes.
        Bitmap image = Bitmap.createBitmap(charW, charH * 128, Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(image);

        for(int i = 0; i < 128; i++){
            asciiChar = String.valueOf((char)i);
            canvas.drawText(asciiChar, 0, charH*i + baseline, paint);
        }

        // The header carries the size of one cell, not of the strip, while the pixel count covers
        // all 128 cells.
        return getOsdRaw(image, charW, charH);
    }

    public Bitmap getCamNameOsd(String name, float textSize){
        return this.textAsBitmap(name, textSize, Color.WHITE);
    }

    private byte[] getCamNameRaw(float textSize) {
        Bitmap camNameImage = getCamNameOsd(this.mCustomName, textSize);
        byte[] osdRaw = getOsdRaw(camNameImage, camNameImage.getWidth(), camNameImage.getHeight());
        return osdRaw;
    }

    public byte[] getAscIiFonsRaw(float textSize){
        return asciiAsBitmap(textSize, Color.WHITE);
    }

    public void writeToSdcard(byte[] byts, String fileName){
        // Writes to the root of external storage; an IOException is printed and dropped, so
        // callers get no sign of failure.
        String strSDPath= Environment.getExternalStorageDirectory().getAbsolutePath()+ "/";   //get the path of sdcard
        String strFilePath = strSDPath + fileName;

        try (FileOutputStream fileOutputStream = new FileOutputStream(strFilePath)) {
            fileOutputStream.write(byts);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void preview(Context context, Bitmap bmp, ColorDrawable colorDrawable){
        Dialog imageDialog = new Dialog(context, 3);
        ImageView imageView = new ImageView(context);
        imageView.setImageBitmap(bmp);
        // Tapping the image closes the dialog.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageDialog.dismiss();
            }
        });
        imageDialog.addContentView(imageView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        Window indow = imageDialog.getWindow();
        // getWindow can return null, so the background and the wrap-content size are applied only
        // when a window exists.
        if (indow!=null){
            indow.setBackgroundDrawable(colorDrawable);
            WindowManager.LayoutParams lp = indow.getAttributes();
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            indow.setAttributes(lp);
        }

        imageDialog.show();
    }
}
