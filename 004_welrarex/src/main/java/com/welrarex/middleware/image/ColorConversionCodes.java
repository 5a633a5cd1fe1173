/*
 * Holds named integer codes for color conversions, grouped by source and target format;
 * CameraImageData returns COLOR_YUV2BGR_NV21 from getColorType. Many names are aliases that copy
 * another field's value, so several names share one number. The numbering is not in declaration
 * order and skips some values. The largest code declared is 142, and COLOR_COLORCVT_MAX is set
 * just above it.
 */
package com.welrarex.middleware.image;

/**
 * 常量
 *
 */
public class ColorConversionCodes {

    /**
     * Fields are static but not final, so they are not compile-time constants and cannot be used
     * as switch case labels. An alias copies its source's value once, when the class initializes,
     * so assigning a new value to a source field later does not change its aliases.
     */
    static int COLOR_BGR2BGRA = 0;

    /**
     * Alias initializers rely on declaration order: Java runs static initializers top to bottom
     * and rejects a simple-name forward reference. Each source field must therefore stay declared
     * above every alias that names it.
     */
    static int COLOR_RGB2RGBA = COLOR_BGR2BGRA;

    static int COLOR_BGRA2BGR = 1;

    static int COLOR_RGBA2RGB = COLOR_BGRA2BGR;

    static int COLOR_BGR2RGBA = 2;

    static int COLOR_RGB2BGRA = COLOR_BGR2RGBA;

    static int COLOR_RGBA2BGR = 3;

    static int COLOR_BGRA2RGB = COLOR_RGBA2BGR;

    /**
     * One code serves both directions, because both directions are the same swap of the first and
     * third channels.
     */
    static int COLOR_BGR2RGB = 4;

    static int COLOR_RGB2BGR = COLOR_BGR2RGB;

    static int COLOR_BGRA2RGBA = 5;

    static int COLOR_RGBA2BGRA = COLOR_BGRA2RGBA;

    /**
     * These two are distinct values, not aliases like the pairs above, so a caller must choose the
     * one that matches its channel order.
     */
    static int COLOR_BGR2GRAY = 6;

    static int COLOR_RGB2GRAY = 7;

    static int COLOR_GRAY2BGR = 8;

    static int COLOR_GRAY2RGB = COLOR_GRAY2BGR;

    static int COLOR_GRAY2BGRA = 9;

    static int COLOR_GRAY2RGBA = COLOR_GRAY2BGRA;

    static int COLOR_BGRA2GRAY = 10;

    static int COLOR_RGBA2GRAY = 11;

    /**
     * The 16-bit 565 packing codes take the unbroken run 12 to 21.
     */
    static int COLOR_BGR2BGR565 = 12;

    static int COLOR_RGB2BGR565 = 13;

    static int COLOR_BGR5652BGR = 14;

    static int COLOR_BGR5652RGB = 15;

    static int COLOR_BGRA2BGR565 = 16;

    static int COLOR_RGBA2BGR565 = 17;

    static int COLOR_BGR5652BGRA = 18;

    static int COLOR_BGR5652RGBA = 19;

    static int COLOR_GRAY2BGR565 = 20;

    static int COLOR_BGR5652GRAY = 21;

    /**
     * The 555 packing codes mirror the 565 block one-for-one, taking 22 to 31.
     */
    static int COLOR_BGR2BGR555 = 22;

    static int COLOR_RGB2BGR555 = 23;

    static int COLOR_BGR5552BGR = 24;

    static int COLOR_BGR5552RGB = 25;

    static int COLOR_BGRA2BGR555 = 26;

    static int COLOR_RGBA2BGR555 = 27;

    static int COLOR_BGR5552BGRA = 28;

    static int COLOR_BGR5552RGBA = 29;

    static int COLOR_GRAY2BGR555 = 30;

    static int COLOR_BGR5552GRAY = 31;

    /**
     * XYZ takes 32 to 35, YCrCb 36 to 39 and HSV 40 and 41.
     */
    static int COLOR_BGR2XYZ = 32;

    static int COLOR_RGB2XYZ = 33;

    static int COLOR_XYZ2BGR = 34;

    static int COLOR_XYZ2RGB = 35;

    static int COLOR_BGR2YCrCb = 36;

    static int COLOR_RGB2YCrCb = 37;

    static int COLOR_YCrCb2BGR = 38;

    static int COLOR_YCrCb2RGB = 39;

    static int COLOR_BGR2HSV = 40;

    static int COLOR_RGB2HSV = 41;

    /**
     * Values jump from 41 to 44 here. 42 and 43 are never declared, and 46 to 49 belong to the
     * Bayer codes near the end of the class.
     */
    static int COLOR_BGR2Lab = 44;

    static int COLOR_RGB2Lab = 45;

    static int COLOR_BGR2Luv = 50;

    static int COLOR_RGB2Luv = 51;

    static int COLOR_BGR2HLS = 52;

    static int COLOR_RGB2HLS = 53;

    static int COLOR_HSV2BGR = 54;

    static int COLOR_HSV2RGB = 55;

    static int COLOR_Lab2BGR = 56;

    static int COLOR_Lab2RGB = 57;

    static int COLOR_Luv2BGR = 58;

    static int COLOR_Luv2RGB = 59;

    static int COLOR_HLS2BGR = 60;

    static int COLOR_HLS2RGB = 61;

    /**
     * The _FULL variants take 66 to 73. The gap 62 to 65 before them belongs to the Bayer VNG
     * codes declared further down.
     */
    static int COLOR_BGR2HSV_FULL = 66;

    static int COLOR_RGB2HSV_FULL = 67;

    static int COLOR_BGR2HLS_FULL = 68;

    static int COLOR_RGB2HLS_FULL = 69;

    static int COLOR_HSV2BGR_FULL = 70;

    static int COLOR_HSV2RGB_FULL = 71;

    static int COLOR_HLS2BGR_FULL = 72;

    static int COLOR_HLS2RGB_FULL = 73;

    static int COLOR_LBGR2Lab = 74;

    static int COLOR_LRGB2Lab = 75;

    static int COLOR_LBGR2Luv = 76;

    static int COLOR_LRGB2Luv = 77;

    static int COLOR_Lab2LBGR = 78;

    static int COLOR_Lab2LRGB = 79;

    static int COLOR_Luv2LBGR = 80;

    static int COLOR_Luv2LRGB = 81;

    /**
     * Plain YUV takes 82 to 85. The next four values, 86 to 89, are the Bayer-to-gray codes.
     */
    static int COLOR_BGR2YUV = 82;

    static int COLOR_RGB2YUV = 83;

    static int COLOR_YUV2BGR = 84;

    static int COLOR_YUV2RGB = 85;

    /**
     * The semi-planar codes take 90 to 93. COLOR_YUV2BGR_NV21, at 93, is the value CameraImageData
     * reports.
     */
    static int COLOR_YUV2RGB_NV12 = 90;

    static int COLOR_YUV2BGR_NV12 = 91;

    static int COLOR_YUV2RGB_NV21 = 92;

    static int COLOR_YUV2BGR_NV21 = 93;

    /**
     * The generic 420sp names alias the NV21 codes, not NV12, so COLOR_YUV420sp2BGR also reads 93.
     */
    static int COLOR_YUV420sp2RGB = COLOR_YUV2RGB_NV21;

    static int COLOR_YUV420sp2BGR = COLOR_YUV2BGR_NV21;

    static int COLOR_YUV2RGBA_NV12 = 94;

    static int COLOR_YUV2BGRA_NV12 = 95;

    static int COLOR_YUV2RGBA_NV21 = 96;

    static int COLOR_YUV2BGRA_NV21 = 97;

    static int COLOR_YUV420sp2RGBA = COLOR_YUV2RGBA_NV21;

    static int COLOR_YUV420sp2BGRA = COLOR_YUV2BGRA_NV21;

    /**
     * I420 names alias IYUV, while the planar 420p names alias YV12. For example,
     * COLOR_YUV420p2BGR is 99 while COLOR_YUV2BGR_I420 is 101.
     */
    static int COLOR_YUV2RGB_YV12 = 98;

    static int COLOR_YUV2BGR_YV12 = 99;

    static int COLOR_YUV2RGB_IYUV = 100;

    static int COLOR_YUV2BGR_IYUV = 101;

    static int COLOR_YUV2RGB_I420 = COLOR_YUV2RGB_IYUV;

    static int COLOR_YUV2BGR_I420 = COLOR_YUV2BGR_IYUV;

    static int COLOR_YUV420p2RGB = COLOR_YUV2RGB_YV12;

    static int COLOR_YUV420p2BGR = COLOR_YUV2BGR_YV12;

    static int COLOR_YUV2RGBA_YV12 = 102;

    static int COLOR_YUV2BGRA_YV12 = 103;

    static int COLOR_YUV2RGBA_IYUV = 104;

    static int COLOR_YUV2BGRA_IYUV = 105;

    static int COLOR_YUV2RGBA_I420 = COLOR_YUV2RGBA_IYUV;

    static int COLOR_YUV2BGRA_I420 = COLOR_YUV2BGRA_IYUV;

    static int COLOR_YUV420p2RGBA = COLOR_YUV2RGBA_YV12;

    static int COLOR_YUV420p2BGRA = COLOR_YUV2BGRA_YV12;

    /**
     * A single code, 106, covers all eight 4:2:0-to-gray names, planar and semi-planar alike.
     */
    static int COLOR_YUV2GRAY_420 = 106;

    static int COLOR_YUV2GRAY_NV21 = COLOR_YUV2GRAY_420;

    static int COLOR_YUV2GRAY_NV12 = COLOR_YUV2GRAY_420;

    static int COLOR_YUV2GRAY_YV12 = COLOR_YUV2GRAY_420;

    static int COLOR_YUV2GRAY_IYUV = COLOR_YUV2GRAY_420;

    static int COLOR_YUV2GRAY_I420 = COLOR_YUV2GRAY_420;

    static int COLOR_YUV420sp2GRAY = COLOR_YUV2GRAY_420;

    static int COLOR_YUV420p2GRAY = COLOR_YUV2GRAY_420;

    /**
     * The packed 4:2:2 codes start at 107 and 108, then resume at 111 and 112 for the four-channel
     * outputs. 109, 110, 113 and 114 are never declared.
     */
    static int COLOR_YUV2RGB_UYVY = 107;

    static int COLOR_YUV2BGR_UYVY = 108;

    static int COLOR_YUV2RGB_Y422 = COLOR_YUV2RGB_UYVY;

    static int COLOR_YUV2BGR_Y422 = COLOR_YUV2BGR_UYVY;

    static int COLOR_YUV2RGB_UYNV = COLOR_YUV2RGB_UYVY;

    static int COLOR_YUV2BGR_UYNV = COLOR_YUV2BGR_UYVY;

    static int COLOR_YUV2RGBA_UYVY = 111;

    static int COLOR_YUV2BGRA_UYVY = 112;

    static int COLOR_YUV2RGBA_Y422 = COLOR_YUV2RGBA_UYVY;

    static int COLOR_YUV2BGRA_Y422 = COLOR_YUV2BGRA_UYVY;

    static int COLOR_YUV2RGBA_UYNV = COLOR_YUV2RGBA_UYVY;

    static int COLOR_YUV2BGRA_UYNV = COLOR_YUV2BGRA_UYVY;

    /**
     * YUYV and YUNV alias YUY2, but YVYU has codes of its own, 117 and 118.
     */
    static int COLOR_YUV2RGB_YUY2 = 115;

    static int COLOR_YUV2BGR_YUY2 = 116;

    static int COLOR_YUV2RGB_YVYU = 117;

    static int COLOR_YUV2BGR_YVYU = 118;

    static int COLOR_YUV2RGB_YUYV = COLOR_YUV2RGB_YUY2;

    static int COLOR_YUV2BGR_YUYV = COLOR_YUV2BGR_YUY2;

    static int COLOR_YUV2RGB_YUNV = COLOR_YUV2RGB_YUY2;

    static int COLOR_YUV2BGR_YUNV = COLOR_YUV2BGR_YUY2;

    static int COLOR_YUV2RGBA_YUY2 = 119;

    static int COLOR_YUV2BGRA_YUY2 = 120;

    static int COLOR_YUV2RGBA_YVYU = 121;

    static int COLOR_YUV2BGRA_YVYU = 122;

    static int COLOR_YUV2RGBA_YUYV = COLOR_YUV2RGBA_YUY2;

    static int COLOR_YUV2BGRA_YUYV = COLOR_YUV2BGRA_YUY2;

    static int COLOR_YUV2RGBA_YUNV = COLOR_YUV2RGBA_YUY2;

    static int COLOR_YUV2BGRA_YUNV = COLOR_YUV2BGRA_YUY2;

    /**
     * For gray output, YVYU aliases YUY2 (124), unlike the color codes above, where YVYU has
     * separate values.
     */
    static int COLOR_YUV2GRAY_UYVY = 123;

    static int COLOR_YUV2GRAY_YUY2 = 124;

    static int COLOR_YUV2GRAY_Y422 = COLOR_YUV2GRAY_UYVY;

    static int COLOR_YUV2GRAY_UYNV = COLOR_YUV2GRAY_UYVY;

    static int COLOR_YUV2GRAY_YVYU = COLOR_YUV2GRAY_YUY2;

    static int COLOR_YUV2GRAY_YUYV = COLOR_YUV2GRAY_YUY2;

    static int COLOR_YUV2GRAY_YUNV = COLOR_YUV2GRAY_YUY2;

    /**
     * 125 and 126 convert between plain RGBA and the mRGBA form, one code per direction.
     */
    static int COLOR_RGBA2mRGBA = 125;

    static int COLOR_mRGBA2RGBA = 126;

    /**
     * The conversions into planar YUV take 127 to 134. IYUV names alias I420, and the YV12 targets
     * have their own four values.
     */
    static int COLOR_RGB2YUV_I420 = 127;

    static int COLOR_BGR2YUV_I420 = 128;

    static int COLOR_RGB2YUV_IYUV = COLOR_RGB2YUV_I420;

    static int COLOR_BGR2YUV_IYUV = COLOR_BGR2YUV_I420;

    static int COLOR_RGBA2YUV_I420 = 129;

    static int COLOR_BGRA2YUV_I420 = 130;

    static int COLOR_RGBA2YUV_IYUV = COLOR_RGBA2YUV_I420;

    static int COLOR_BGRA2YUV_IYUV = COLOR_BGRA2YUV_I420;

    static int COLOR_RGB2YUV_YV12 = 131;

    static int COLOR_BGR2YUV_YV12 = 132;

    static int COLOR_RGBA2YUV_YV12 = 133;

    static int COLOR_BGRA2YUV_YV12 = 134;

    /**
     * The two-letter Bayer names hold the real values 46 to 49. The four-letter names below alias
     * them in the same order.
     */
    static int COLOR_BayerBG2BGR = 46;

    static int COLOR_BayerGB2BGR = 47;

    static int COLOR_BayerRG2BGR = 48;

    static int COLOR_BayerGR2BGR = 49;

    static int COLOR_BayerRGGB2BGR = COLOR_BayerBG2BGR;

    static int COLOR_BayerGRBG2BGR = COLOR_BayerGB2BGR;

    static int COLOR_BayerBGGR2BGR = COLOR_BayerRG2BGR;

    static int COLOR_BayerGBRG2BGR = COLOR_BayerGR2BGR;

    /**
     * RGB output reuses the BGR code of the pattern with its first and last letters swapped. For
     * example, COLOR_BayerRGGB2RGB is COLOR_BayerBGGR2BGR, which is COLOR_BayerRG2BGR, which is
     * 48.
     */
    static int COLOR_BayerRGGB2RGB = COLOR_BayerBGGR2BGR;

    static int COLOR_BayerGRBG2RGB = COLOR_BayerGBRG2BGR;

    static int COLOR_BayerBGGR2RGB = COLOR_BayerRGGB2BGR;

    static int COLOR_BayerGBRG2RGB = COLOR_BayerGRBG2BGR;

    /**
     * The same swap holds for the two-letter names. COLOR_BayerBG2RGB takes COLOR_BayerRG2BGR's
     * 48, and COLOR_BayerRG2RGB takes COLOR_BayerBG2BGR's 46.
     */
    static int COLOR_BayerBG2RGB = COLOR_BayerRG2BGR;

    static int COLOR_BayerGB2RGB = COLOR_BayerGR2BGR;

    static int COLOR_BayerRG2RGB = COLOR_BayerBG2BGR;

    static int COLOR_BayerGR2RGB = COLOR_BayerGB2BGR;

    /**
     * Gray output has no channel order, so there are only the four pattern codes 86 to 89 and
     * their four-letter aliases, with no RGB or BGR pair.
     */
    static int COLOR_BayerBG2GRAY = 86;

    static int COLOR_BayerGB2GRAY = 87;

    static int COLOR_BayerRG2GRAY = 88;

    static int COLOR_BayerGR2GRAY = 89;

    static int COLOR_BayerRGGB2GRAY = COLOR_BayerBG2GRAY;

    static int COLOR_BayerGRBG2GRAY = COLOR_BayerGB2GRAY;

    static int COLOR_BayerBGGR2GRAY = COLOR_BayerRG2GRAY;

    static int COLOR_BayerGBRG2GRAY = COLOR_BayerGR2GRAY;

    /**
     * The VNG codes fill the gap at 62 to 65 and follow the same aliasing scheme as the plain
     * Bayer block. For example, COLOR_BayerGR2RGB_VNG resolves to COLOR_BayerGB2BGR_VNG, which is
     * 63.
     */
    static int COLOR_BayerBG2BGR_VNG = 62;

    static int COLOR_BayerGB2BGR_VNG = 63;

    static int COLOR_BayerRG2BGR_VNG = 64;

    static int COLOR_BayerGR2BGR_VNG = 65;

    static int COLOR_BayerRGGB2BGR_VNG = COLOR_BayerBG2BGR_VNG;

    static int COLOR_BayerGRBG2BGR_VNG = COLOR_BayerGB2BGR_VNG;

    static int COLOR_BayerBGGR2BGR_VNG = COLOR_BayerRG2BGR_VNG;

    static int COLOR_BayerGBRG2BGR_VNG = COLOR_BayerGR2BGR_VNG;

    static int COLOR_BayerRGGB2RGB_VNG = COLOR_BayerBGGR2BGR_VNG;

    static int COLOR_BayerGRBG2RGB_VNG = COLOR_BayerGBRG2BGR_VNG;

    static int COLOR_BayerBGGR2RGB_VNG = COLOR_BayerRGGB2BGR_VNG;

    static int COLOR_BayerGBRG2RGB_VNG = COLOR_BayerGRBG2BGR_VNG;

    static int COLOR_BayerBG2RGB_VNG = COLOR_BayerRG2BGR_VNG;

    static int COLOR_BayerGB2RGB_VNG = COLOR_BayerGR2BGR_VNG;

    static int COLOR_BayerRG2RGB_VNG = COLOR_BayerBG2BGR_VNG;

    static int COLOR_BayerGR2RGB_VNG = COLOR_BayerGB2BGR_VNG;

    /**
     * The EA codes take 135 to 138, again with four-letter and RGB aliases built the same way.
     */
    static int COLOR_BayerBG2BGR_EA = 135;

    static int COLOR_BayerGB2BGR_EA = 136;

    static int COLOR_BayerRG2BGR_EA = 137;

    static int COLOR_BayerGR2BGR_EA = 138;

    static int COLOR_BayerRGGB2BGR_EA = COLOR_BayerBG2BGR_EA;

    static int COLOR_BayerGRBG2BGR_EA = COLOR_BayerGB2BGR_EA;

    static int COLOR_BayerBGGR2BGR_EA = COLOR_BayerRG2BGR_EA;

    static int COLOR_BayerGBRG2BGR_EA = COLOR_BayerGR2BGR_EA;

    static int COLOR_BayerRGGB2RGB_EA = COLOR_BayerBGGR2BGR_EA;

    static int COLOR_BayerGRBG2RGB_EA = COLOR_BayerGBRG2BGR_EA;

    static int COLOR_BayerBGGR2RGB_EA = COLOR_BayerRGGB2BGR_EA;

    static int COLOR_BayerGBRG2RGB_EA = COLOR_BayerGRBG2BGR_EA;

    static int COLOR_BayerBG2RGB_EA = COLOR_BayerRG2BGR_EA;

    static int COLOR_BayerGB2RGB_EA = COLOR_BayerGR2BGR_EA;

    static int COLOR_BayerRG2RGB_EA = COLOR_BayerBG2BGR_EA;

    static int COLOR_BayerGR2RGB_EA = COLOR_BayerGB2BGR_EA;

    /**
     * The four-channel Bayer codes take 139 to 142. These are the highest values declared in the
     * class.
     */
    static int COLOR_BayerBG2BGRA = 139;

    static int COLOR_BayerGB2BGRA = 140;

    static int COLOR_BayerRG2BGRA = 141;

    static int COLOR_BayerGR2BGRA = 142;

    static int COLOR_BayerRGGB2BGRA = COLOR_BayerBG2BGRA;

    static int COLOR_BayerGRBG2BGRA = COLOR_BayerGB2BGRA;

    static int COLOR_BayerBGGR2BGRA = COLOR_BayerRG2BGRA;

    static int COLOR_BayerGBRG2BGRA = COLOR_BayerGR2BGRA;

    static int COLOR_BayerRGGB2RGBA = COLOR_BayerBGGR2BGRA;

    static int COLOR_BayerGRBG2RGBA = COLOR_BayerGBRG2BGRA;

    static int COLOR_BayerBGGR2RGBA = COLOR_BayerRGGB2BGRA;

    static int COLOR_BayerGBRG2RGBA = COLOR_BayerGRBG2BGRA;

    static int COLOR_BayerBG2RGBA = COLOR_BayerRG2BGRA;

    static int COLOR_BayerGB2RGBA = COLOR_BayerGR2BGRA;

    static int COLOR_BayerRG2RGBA = COLOR_BayerBG2BGRA;

    static int COLOR_BayerGR2RGBA = COLOR_BayerGB2BGRA;

    /**
     * This is one above the largest code, 142, so every declared code lies in the range 0 to 142,
     * below this value. It is not a conversion code itself.
     */
    static int COLOR_COLORCVT_MAX = 143;
}
