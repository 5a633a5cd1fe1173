package com.welrarex.middleware.image;

public class ColorConversionCodes {
    //!< add/remove alpha channel from RGB or BGR image
    static int COLOR_BGR2BGRA = 0;
    //!< add/remove alpha channel from RGB or BGR image
    static int COLOR_RGB2RGBA = COLOR_BGR2BGRA;
    //!< add/remove alpha channel from RGB or BGR image
    static int COLOR_BGRA2BGR = 1;
    //!< add/remove alpha channel from RGB or BGR image
    static int COLOR_RGBA2RGB = COLOR_BGRA2BGR;
    //!< add/remove alpha channel from RGB or BGR image
    static int COLOR_BGR2RGBA = 2;
    //!< add/remove alpha channel from RGB or BGR image
    static int COLOR_RGB2BGRA = COLOR_BGR2RGBA;
    //!< add/remove alpha channel from RGB or BGR image
    static int COLOR_RGBA2BGR = 3;
    //!< add/remove alpha channel from RGB or BGR image
    static int COLOR_BGRA2RGB = COLOR_RGBA2BGR;
    //!< convert between RGB and BGR color spaces (with or without alpha channel)
    static int COLOR_BGR2RGB = 4;
    //!< convert between RGB and BGR color spaces (with or without alpha channel)
    static int COLOR_RGB2BGR = COLOR_BGR2RGB;
    //!< convert between RGB and BGR color spaces (with or without alpha channel)
    static int COLOR_BGRA2RGBA = 5;
    //!< convert between RGB and BGR color spaces (with or without alpha channel)
    static int COLOR_RGBA2BGRA = COLOR_BGRA2RGBA;
    //!< convert between RGB/BGR and grayscale
    static int COLOR_BGR2GRAY = 6;
    //!< convert between RGB/BGR and grayscale
    static int COLOR_RGB2GRAY = 7;
    //!< convert between RGB/BGR and grayscale
    static int COLOR_GRAY2BGR = 8;
    //!< convert between RGB/BGR and grayscale
    static int COLOR_GRAY2RGB = COLOR_GRAY2BGR;
    //!< convert between RGB/BGR and grayscale
    static int COLOR_GRAY2BGRA = 9;
    //!< convert between RGB/BGR and grayscale
    static int COLOR_GRAY2RGBA = COLOR_GRAY2BGRA;
    //!< convert between RGB/BGR and grayscale
    static int COLOR_BGRA2GRAY = 10;
    //!< convert between RGB/BGR and grayscale
    static int COLOR_RGBA2GRAY = 11;
    //!< convert between RGB/BGR and BGR565 (16-bit images)
    static int COLOR_BGR2BGR565 = 12;
    //!< convert between RGB/BGR and BGR565 (16-bit images)
    static int COLOR_RGB2BGR565 = 13;
    //!< convert between RGB/BGR and BGR565 (16-bit images)
    static int COLOR_BGR5652BGR = 14;
    //!< convert between RGB/BGR and BGR565 (16-bit images)
    static int COLOR_BGR5652RGB = 15;
    //!< convert between RGB/BGR and BGRA565 (16-bit images)
    static int COLOR_BGRA2BGR565 = 16;
    //!< convert between RGB/BGR and BGRA565 (16-bit images)
    static int COLOR_RGBA2BGR565 = 17;
    //!< convert between RGB/BGR and BGRA565 (16-bit images)
    static int COLOR_BGR5652BGRA = 18;
    //!< convert between RGB/BGR and BGRA565 (16-bit images)
    static int COLOR_BGR5652RGBA = 19;
    //!< convert between grayscale to BGR565 (16-bit images)
    static int COLOR_GRAY2BGR565 = 20;
    //!< convert between grayscale to BGR565 (16-bit images)
    static int COLOR_BGR5652GRAY = 21;
    //!< convert between RGB/BGR and BGR555 (16-bit images)
    static int COLOR_BGR2BGR555 = 22;
    //!< convert between RGB/BGR and BGR555 (16-bit images)
    static int COLOR_RGB2BGR555 = 23;
    //!< convert between RGB/BGR and BGR555 (16-bit images)
    static int COLOR_BGR5552BGR = 24;
    //!< convert between RGB/BGR and BGR555 (16-bit images)
    static int COLOR_BGR5552RGB = 25;
    //!< convert between RGB/BGR and BGRA555 (16-bit images)
    static int COLOR_BGRA2BGR555 = 26;
    //!< convert between RGB/BGR and BGRA555 (16-bit images)
    static int COLOR_RGBA2BGR555 = 27;
    //!< convert between RGB/BGR and BGRA555 (16-bit images)
    static int COLOR_BGR5552BGRA = 28;
    //!< convert between RGB/BGR and BGRA555 (16-bit images)
    static int COLOR_BGR5552RGBA = 29;
    //!< convert between grayscale and BGR555 (16-bit images)
    static int COLOR_GRAY2BGR555 = 30;
    //!< convert between grayscale and BGR555 (16-bit images)
    static int COLOR_BGR5552GRAY = 31;
    //!< convert RGB/BGR to CIE XYZ
    static int COLOR_BGR2XYZ = 32;
    //!< convert RGB/BGR to CIE XYZ
    static int COLOR_RGB2XYZ = 33;
    //!< convert RGB/BGR to CIE XYZ
    static int COLOR_XYZ2BGR = 34;
    //!< convert RGB/BGR to CIE XYZ
    static int COLOR_XYZ2RGB = 35;
    /** convert RGB/BGR to luma-chroma (aka YCC)*/
    static int COLOR_BGR2YCrCb = 36;
    /** convert RGB/BGR to luma-chroma (aka YCC)*/
    static int COLOR_RGB2YCrCb = 37;
    /** convert RGB/BGR to luma-chroma (aka YCC)*/
    static int COLOR_YCrCb2BGR = 38;
    /** convert RGB/BGR to luma-chroma (aka YCC)*/
    static int COLOR_YCrCb2RGB = 39;
    //  !< convert RGB/BGR to HSV (hue saturation value)
    static int COLOR_BGR2HSV = 40;
    //  !< convert RGB/BGR to HSV (hue saturation value)
    static int COLOR_RGB2HSV = 41;
    //  !< convert RGB/BGR to CIE Lab
    static int COLOR_BGR2Lab = 44;
    //  !< convert RGB/BGR to CIE Lab
    static int COLOR_RGB2Lab = 45;
    /** convert RGB/BGR to CIE Luv*/
    static int COLOR_BGR2Luv = 50;
    /** convert RGB/BGR to CIE Luv*/
    static int COLOR_RGB2Luv = 51;
    /** convert RGB/BGR to HLS (hue lightness saturation)*/
    static int COLOR_BGR2HLS = 52;
    /** convert RGB/BGR to HLS (hue lightness saturation)*/
    static int COLOR_RGB2HLS = 53;
    //  !< backward conversions HSV to RGB/BGR
    static int COLOR_HSV2BGR = 54;
    //  !< backward conversions HSV to RGB/BGR
    static int COLOR_HSV2RGB = 55;
    //  !< backward conversions CIE Lab to RGB/BGR
    static int COLOR_Lab2BGR = 56;
    //  !< backward conversions CIE Lab to RGB/BGR
    static int COLOR_Lab2RGB = 57;
    //  !< backward conversions CIE Luv to RGB/BGR
    static int COLOR_Luv2BGR = 58;
    //  !< backward conversions CIE Luv to RGB/BGR
    static int COLOR_Luv2RGB = 59;
    //  !< backward conversions HLS to RGB/BGR
    static int COLOR_HLS2BGR = 60;
    //  !< backward conversions HLS to RGB/BGR
    static int COLOR_HLS2RGB = 61;

    //  !< RGB/BGR and HSV/HLS, FULL variants
    static int COLOR_BGR2HSV_FULL = 66;
    //  !< RGB/BGR and HSV/HLS, FULL variants
    static int COLOR_RGB2HSV_FULL = 67;
    //  !< RGB/BGR and HSV/HLS, FULL variants
    static int COLOR_BGR2HLS_FULL = 68;
    //  !< RGB/BGR and HSV/HLS, FULL variants
    static int COLOR_RGB2HLS_FULL = 69;
    //  !< RGB/BGR and HSV/HLS, FULL variants
    static int COLOR_HSV2BGR_FULL = 70;
    //  !< RGB/BGR and HSV/HLS, FULL variants
    static int COLOR_HSV2RGB_FULL = 71;
    //  !< RGB/BGR and HSV/HLS, FULL variants
    static int COLOR_HLS2BGR_FULL = 72;
    //  !< RGB/BGR and HSV/HLS, FULL variants
    static int COLOR_HLS2RGB_FULL = 73;

    //  !< linear RGB/BGR and CIE Lab/Luv
    static int COLOR_LBGR2Lab = 74;
    //  !< linear RGB/BGR and CIE Lab/Luv
    static int COLOR_LRGB2Lab = 75;
    //  !< linear RGB/BGR and CIE Lab/Luv
    static int COLOR_LBGR2Luv = 76;
    //  !< linear RGB/BGR and CIE Lab/Luv
    static int COLOR_LRGB2Luv = 77;
    //  !< linear RGB/BGR and CIE Lab/Luv
    static int COLOR_Lab2LBGR = 78;
    //  !< linear RGB/BGR and CIE Lab/Luv
    static int COLOR_Lab2LRGB = 79;
    //  !< linear RGB/BGR and CIE Lab/Luv
    static int COLOR_Luv2LBGR = 80;
    //  !< linear RGB/BGR and CIE Lab/Luv
    static int COLOR_Luv2LRGB = 81;

    //  !< convert between RGB/BGR and YUV
    static int COLOR_BGR2YUV = 82;
    //  !< convert between RGB/BGR and YUV
    static int COLOR_RGB2YUV = 83;
    //  !< convert between RGB/BGR and YUV
    static int COLOR_YUV2BGR = 84;
    //  !< convert between RGB/BGR and YUV
    static int COLOR_YUV2RGB = 85;

    /** !< Demosaicing*/
    static int COLOR_BayerBG2BGR = 46;
    /** !< Demosaicing*/
    static int COLOR_BayerGB2BGR = 47;
    /** !< Demosaicing*/
    static int COLOR_BayerRG2BGR = 48;
    /** !< Demosaicing*/
    static int COLOR_BayerGR2BGR = 49;

    /** !< Demosaicing*/
    static int COLOR_BayerRGGB2BGR = COLOR_BayerBG2BGR;
    /** !< Demosaicing*/
    static int COLOR_BayerGRBG2BGR = COLOR_BayerGB2BGR;
    /** !< Demosaicing*/
    static int COLOR_BayerBGGR2BGR = COLOR_BayerRG2BGR;
    /** !< Demosaicing*/
    static int COLOR_BayerGBRG2BGR = COLOR_BayerGR2BGR;

    /** !< Demosaicing*/
    static int COLOR_BayerRGGB2RGB = COLOR_BayerBGGR2BGR;
    /** !< Demosaicing*/
    static int COLOR_BayerGRBG2RGB = COLOR_BayerGBRG2BGR;
    /** !< Demosaicing*/
    static int COLOR_BayerBGGR2RGB = COLOR_BayerRGGB2BGR;
    /** !< Demosaicing*/
    static int COLOR_BayerGBRG2RGB = COLOR_BayerGRBG2BGR;

    /** !< Demosaicing*/
    static int COLOR_BayerBG2RGB = COLOR_BayerRGGB2RGB;
    /** !< Demosaicing*/
    static int COLOR_BayerGB2RGB = COLOR_BayerGRBG2RGB;
    /** !< Demosaicing*/
    static int COLOR_BayerRG2RGB = COLOR_BayerBGGR2RGB;
    /** !< Demosaicing*/
    static int COLOR_BayerGR2RGB = COLOR_BayerGBRG2RGB;

    /** !< Demosaicing to gray*/
    static int COLOR_BayerBG2GRAY = 86;
    /** !< Demosaicing to gray*/
    static int COLOR_BayerGB2GRAY = 87;
    /** !< Demosaicing to gray*/
    static int COLOR_BayerRG2GRAY = 88;
    /** !< Demosaicing to gray*/
    static int COLOR_BayerGR2GRAY = 89;

    /** !< Demosaicing to gray*/
    static int COLOR_BayerRGGB2GRAY = COLOR_BayerBG2GRAY;
    /** !< Demosaicing to gray*/
    static int COLOR_BayerGRBG2GRAY = COLOR_BayerGB2GRAY;
    /** !< Demosaicing to gray*/
    static int COLOR_BayerBGGR2GRAY = COLOR_BayerRG2GRAY;
    /** !< Demosaicing to gray*/
    static int COLOR_BayerGBRG2GRAY = COLOR_BayerGR2GRAY;

    /** !< Demosaicing using Variable Number of Gradients.*/
    static int COLOR_BayerBG2BGR_VNG = 62;
    /** !< Demosaicing using Variable Number of Gradients.*/
    static int COLOR_BayerGB2BGR_VNG = 63;
    /** !< Demosaicing using Variable Number of Gradients.*/
    static int COLOR_BayerRG2BGR_VNG = 64;
    /** !< Demosaicing using Variable Number of Gradients.*/
    static int COLOR_BayerGR2BGR_VNG = 65;

    /** !< Demosaicing using Variable Number of Gradients.*/
    static int COLOR_BayerRGGB2BGR_VNG = COLOR_BayerBG2BGR_VNG;
    /** !< Demosaicing using Variable Number of Gradients.*/
    static int COLOR_BayerGRBG2BGR_VNG = COLOR_BayerGB2BGR_VNG;
    /** !< Demosaicing using Variable Number of Gradients.*/
    static int COLOR_BayerBGGR2BGR_VNG = COLOR_BayerRG2BGR_VNG;
    /** !< Demosaicing using Variable Number of Gradients.*/
    static int COLOR_BayerGBRG2BGR_VNG = COLOR_BayerGR2BGR_VNG;

    /** !< Demosaicing using Variable Number of Gradients.*/
    static int COLOR_BayerRGGB2RGB_VNG = COLOR_BayerBGGR2BGR_VNG;
    /** !< Demosaicing using Variable Number of Gradients.*/
    static int COLOR_BayerGRBG2RGB_VNG = COLOR_BayerGBRG2BGR_VNG;
    /** !< Demosaicing using Variable Number of Gradients.*/
    static int COLOR_BayerBGGR2RGB_VNG = COLOR_BayerRGGB2BGR_VNG;
    /** !< Demosaicing using Variable Number of Gradients.*/
    static int COLOR_BayerGBRG2RGB_VNG = COLOR_BayerGRBG2BGR_VNG;

    /** !< Demosaicing using Variable Number of Gradients.*/
    static int COLOR_BayerBG2RGB_VNG = COLOR_BayerRGGB2RGB_VNG;
    /** !< Demosaicing using Variable Number of Gradients.*/
    static int COLOR_BayerGB2RGB_VNG = COLOR_BayerGRBG2RGB_VNG;
    /** !< Demosaicing using Variable Number of Gradients.*/
    static int COLOR_BayerRG2RGB_VNG = COLOR_BayerBGGR2RGB_VNG;
    /** !< Demosaicing using Variable Number of Gradients.*/
    static int COLOR_BayerGR2RGB_VNG = COLOR_BayerGBRG2RGB_VNG;

    /** !< Edge-Aware Demosaicing.*/
    static int COLOR_BayerBG2BGR_EA = 135;
    /** !< Edge-Aware Demosaicing.*/
    static int COLOR_BayerGB2BGR_EA = 136;
    /** !< Edge-Aware Demosaicing.*/
    static int COLOR_BayerRG2BGR_EA = 137;
    /** !< Edge-Aware Demosaicing.*/
    static int COLOR_BayerGR2BGR_EA = 138;

    /** !< Edge-Aware Demosaicing.*/
    static int COLOR_BayerRGGB2BGR_EA = COLOR_BayerBG2BGR_EA;
    /** !< Edge-Aware Demosaicing.*/
    static int COLOR_BayerGRBG2BGR_EA = COLOR_BayerGB2BGR_EA;
    /** !< Edge-Aware Demosaicing.*/
    static int COLOR_BayerBGGR2BGR_EA = COLOR_BayerRG2BGR_EA;
    /** !< Edge-Aware Demosaicing.*/
    static int COLOR_BayerGBRG2BGR_EA = COLOR_BayerGR2BGR_EA;

    /** !< Edge-Aware Demosaicing.*/
    static int COLOR_BayerRGGB2RGB_EA = COLOR_BayerBGGR2BGR_EA;
    /** !< Edge-Aware Demosaicing.*/
    static int COLOR_BayerGRBG2RGB_EA = COLOR_BayerGBRG2BGR_EA;
    /** !< Edge-Aware Demosaicing.*/
    static int COLOR_BayerBGGR2RGB_EA = COLOR_BayerRGGB2BGR_EA;
    /** !< Edge-Aware Demosaicing.*/
    static int COLOR_BayerGBRG2RGB_EA = COLOR_BayerGRBG2BGR_EA;

    /** !< Edge-Aware Demosaicing.*/
    static int COLOR_BayerBG2RGB_EA = COLOR_BayerRGGB2RGB_EA;
    /** !< Edge-Aware Demosaicing.*/
    static int COLOR_BayerGB2RGB_EA = COLOR_BayerGRBG2RGB_EA;
    /** !< Edge-Aware Demosaicing.*/
    static int COLOR_BayerRG2RGB_EA = COLOR_BayerBGGR2RGB_EA;
    /** !< Edge-Aware Demosaicing.*/
    static int COLOR_BayerGR2RGB_EA = COLOR_BayerGBRG2RGB_EA;

    /** !< Demosaicing*/
    static int COLOR_BayerBG2BGRA = 139;
    /** !< Demosaicing*/
    static int COLOR_BayerGB2BGRA = 140;
    /** !< Demosaicing*/
    static int COLOR_BayerRG2BGRA = 141;
    /** !< Demosaicing*/
    static int COLOR_BayerGR2BGRA = 142;

    /** !< Demosaicing*/
    static int COLOR_BayerRGGB2BGRA = COLOR_BayerBG2BGRA;
    /** !< Demosaicing*/
    static int COLOR_BayerGRBG2BGRA = COLOR_BayerGB2BGRA;
    /** !< Demosaicing*/
    static int COLOR_BayerBGGR2BGRA = COLOR_BayerRG2BGRA;
    /** !< Demosaicing*/
    static int COLOR_BayerGBRG2BGRA = COLOR_BayerGR2BGRA;

    /** !< Demosaicing*/
    static int COLOR_BayerRGGB2RGBA = COLOR_BayerBGGR2BGRA;
    /** !< Demosaicing*/
    static int COLOR_BayerGRBG2RGBA = COLOR_BayerGBRG2BGRA;
    /** !< Demosaicing*/
    static int COLOR_BayerBGGR2RGBA = COLOR_BayerRGGB2BGRA;
    /** !< Demosaicing*/
    static int COLOR_BayerGBRG2RGBA = COLOR_BayerGRBG2BGRA;

    /** !< Demosaicing*/
    static int COLOR_BayerBG2RGBA = COLOR_BayerRGGB2RGBA;
    /** !< Demosaicing*/
    static int COLOR_BayerGB2RGBA = COLOR_BayerGRBG2RGBA;
    /** !< Demosaicing*/
    static int COLOR_BayerRG2RGBA = COLOR_BayerBGGR2RGBA;
    /** !< Demosaicing*/
    static int COLOR_BayerGR2RGBA = COLOR_BayerGBRG2RGBA;

    //! YUV 4:2:0 family to RGB
    static int COLOR_YUV2RGB_NV12 = 90;
    //! YUV 4:2:0 family to RGB
    static int COLOR_YUV2BGR_NV12 = 91;
    //! YUV 4:2:0 family to RGB
    static int COLOR_YUV2RGB_NV21 = 92;
    //! YUV 4:2:0 family to RGB
    static int COLOR_YUV2BGR_NV21 = 93;
    //! YUV 4:2:0 family to RGB
    static int COLOR_YUV420sp2RGB = COLOR_YUV2RGB_NV21;
    //! YUV 4:2:0 family to RGB
    static int COLOR_YUV420sp2BGR = COLOR_YUV2BGR_NV21;

    //! YUV 4:2:0 family to RGBA
    static int COLOR_YUV2RGBA_NV12 = 94;
    //! YUV 4:2:0 family to RGBA
    static int COLOR_YUV2BGRA_NV12 = 95;
    //! YUV 4:2:0 family to RGBA
    static int COLOR_YUV2RGBA_NV21 = 96;
    //! YUV 4:2:0 family to RGBA
    static int COLOR_YUV2BGRA_NV21 = 97;
    //! YUV 4:2:0 family to RGBA
    static int COLOR_YUV420sp2RGBA = COLOR_YUV2RGBA_NV21;
    //! YUV 4:2:0 family to RGBA
    static int COLOR_YUV420sp2BGRA = COLOR_YUV2BGRA_NV21;

    //! YUV 4:2:0 family to RGB
    static int COLOR_YUV2RGB_YV12 = 98;
    //! YUV 4:2:0 family to RGB
    static int COLOR_YUV2BGR_YV12 = 99;
    //! YUV 4:2:0 family to RGB
    static int COLOR_YUV2RGB_IYUV = 100;
    //! YUV 4:2:0 family to RGB
    static int COLOR_YUV2BGR_IYUV = 101;
    //! YUV 4:2:0 family to RGB
    static int COLOR_YUV2RGB_I420 = COLOR_YUV2RGB_IYUV;
    //! YUV 4:2:0 family to RGB
    static int COLOR_YUV2BGR_I420 = COLOR_YUV2BGR_IYUV;
    //! YUV 4:2:0 family to RGB
    static int COLOR_YUV420p2RGB = COLOR_YUV2RGB_YV12;
    //! YUV 4:2:0 family to RGB
    static int COLOR_YUV420p2BGR = COLOR_YUV2BGR_YV12;

    //! YUV 4:2:0 family to RGBA
    static int COLOR_YUV2RGBA_YV12 = 102;
    //! YUV 4:2:0 family to RGBA
    static int COLOR_YUV2BGRA_YV12 = 103;
    //! YUV 4:2:0 family to RGBA
    static int COLOR_YUV2RGBA_IYUV = 104;
    //! YUV 4:2:0 family to RGBA
    static int COLOR_YUV2BGRA_IYUV = 105;
    //! YUV 4:2:0 family to RGBA
    static int COLOR_YUV2RGBA_I420 = COLOR_YUV2RGBA_IYUV;
    //! YUV 4:2:0 family to RGBA
    static int COLOR_YUV2BGRA_I420 = COLOR_YUV2BGRA_IYUV;
    //! YUV 4:2:0 family to RGBA
    static int COLOR_YUV420p2RGBA = COLOR_YUV2RGBA_YV12;
    //! YUV 4:2:0 family to RGBA
    static int COLOR_YUV420p2BGRA = COLOR_YUV2BGRA_YV12;

    //! YUV 4:2:0 family to gray
    static int COLOR_YUV2GRAY_420 = 106;
    //! YUV 4:2:0 family to gray
    static int COLOR_YUV2GRAY_NV21 = COLOR_YUV2GRAY_420;
    //! YUV 4:2:0 family to gray
    static int COLOR_YUV2GRAY_NV12 = COLOR_YUV2GRAY_420;
    //! YUV 4:2:0 family to gray
    static int COLOR_YUV2GRAY_YV12 = COLOR_YUV2GRAY_420;
    //! YUV 4:2:0 family to gray
    static int COLOR_YUV2GRAY_IYUV = COLOR_YUV2GRAY_420;
    //! YUV 4:2:0 family to gray
    static int COLOR_YUV2GRAY_I420 = COLOR_YUV2GRAY_420;
    //! YUV 4:2:0 family to gray
    static int COLOR_YUV420sp2GRAY = COLOR_YUV2GRAY_420;
    //! YUV 4:2:0 family to gray
    static int COLOR_YUV420p2GRAY = COLOR_YUV2GRAY_420;

    //! YUV 4:2:2 family to RGB
    static int COLOR_YUV2RGB_UYVY = 107;
    //! YUV 4:2:2 family to RGB
    static int COLOR_YUV2BGR_UYVY = 108;
    //! YUV 4:2:2 family to RGB
    static int COLOR_YUV2RGB_Y422 = COLOR_YUV2RGB_UYVY;
    //! YUV 4:2:2 family to RGB
    static int COLOR_YUV2BGR_Y422 = COLOR_YUV2BGR_UYVY;
    //! YUV 4:2:2 family to RGB
    static int COLOR_YUV2RGB_UYNV = COLOR_YUV2RGB_UYVY;
    //! YUV 4:2:2 family to RGB
    static int COLOR_YUV2BGR_UYNV = COLOR_YUV2BGR_UYVY;

    //! YUV 4:2:2 family to RGBA
    static int COLOR_YUV2RGBA_UYVY = 111;
    //! YUV 4:2:2 family to RGBA
    static int COLOR_YUV2BGRA_UYVY = 112;
    //! YUV 4:2:2 family to RGBA
    static int COLOR_YUV2RGBA_Y422 = COLOR_YUV2RGBA_UYVY;
    //! YUV 4:2:2 family to RGBA
    static int COLOR_YUV2BGRA_Y422 = COLOR_YUV2BGRA_UYVY;
    //! YUV 4:2:2 family to RGBA
    static int COLOR_YUV2RGBA_UYNV = COLOR_YUV2RGBA_UYVY;
    //! YUV 4:2:2 family to RGBA
    static int COLOR_YUV2BGRA_UYNV = COLOR_YUV2BGRA_UYVY;

    //! YUV 4:2:2 family to RGB
    static int COLOR_YUV2RGB_YUY2 = 115;
    //! YUV 4:2:2 family to RGB
    static int COLOR_YUV2BGR_YUY2 = 116;
    //! YUV 4:2:2 family to RGB
    static int COLOR_YUV2RGB_YVYU = 117;
    //! YUV 4:2:2 family to RGB
    static int COLOR_YUV2BGR_YVYU = 118;
    //! YUV 4:2:2 family to RGB
    static int COLOR_YUV2RGB_YUYV = COLOR_YUV2RGB_YUY2;
    //! YUV 4:2:2 family to RGB
    static int COLOR_YUV2BGR_YUYV = COLOR_YUV2BGR_YUY2;
    //! YUV 4:2:2 family to RGB
    static int COLOR_YUV2RGB_YUNV = COLOR_YUV2RGB_YUY2;
    //! YUV 4:2:2 family to RGB
    static int COLOR_YUV2BGR_YUNV = COLOR_YUV2BGR_YUY2;

    //! YUV 4:2:2 family to RGBA
    static int COLOR_YUV2RGBA_YUY2 = 119;
    //! YUV 4:2:2 family to RGBA
    static int COLOR_YUV2BGRA_YUY2 = 120;
    //! YUV 4:2:2 family to RGBA
    static int COLOR_YUV2RGBA_YVYU = 121;
    //! YUV 4:2:2 family to RGBA
    static int COLOR_YUV2BGRA_YVYU = 122;
    //! YUV 4:2:2 family to RGBA
    static int COLOR_YUV2RGBA_YUYV = COLOR_YUV2RGBA_YUY2;
    //! YUV 4:2:2 family to RGBA
    static int COLOR_YUV2BGRA_YUYV = COLOR_YUV2BGRA_YUY2;
    //! YUV 4:2:2 family to RGBA
    static int COLOR_YUV2RGBA_YUNV = COLOR_YUV2RGBA_YUY2;
    //! YUV 4:2:2 family to RGBA
    static int COLOR_YUV2BGRA_YUNV = COLOR_YUV2BGRA_YUY2;

    //! YUV 4:2:2 family to gray
    static int COLOR_YUV2GRAY_UYVY = 123;
    //! YUV 4:2:2 family to gray
    static int COLOR_YUV2GRAY_YUY2 = 124;
    //! YUV 4:2:2 family to gray
    static int COLOR_YUV2GRAY_Y422 = COLOR_YUV2GRAY_UYVY;
    //! YUV 4:2:2 family to gray
    static int COLOR_YUV2GRAY_UYNV = COLOR_YUV2GRAY_UYVY;
    //! YUV 4:2:2 family to gray
    static int COLOR_YUV2GRAY_YVYU = COLOR_YUV2GRAY_YUY2;
    //! YUV 4:2:2 family to gray
    static int COLOR_YUV2GRAY_YUYV = COLOR_YUV2GRAY_YUY2;
    //! YUV 4:2:2 family to gray
    static int COLOR_YUV2GRAY_YUNV = COLOR_YUV2GRAY_YUY2;

    //! alpha premultiplication
    static int COLOR_RGBA2mRGBA = 125;
    //! alpha premultiplication
    static int COLOR_mRGBA2RGBA = 126;

    //! RGB to YUV 4:2:0 family
    static int COLOR_RGB2YUV_I420 = 127;
    //! RGB to YUV 4:2:0 family
    static int COLOR_BGR2YUV_I420 = 128;
    //! RGB to YUV 4:2:0 family
    static int COLOR_RGB2YUV_IYUV = COLOR_RGB2YUV_I420;
    //! RGB to YUV 4:2:0 family
    static int COLOR_BGR2YUV_IYUV = COLOR_BGR2YUV_I420;

    //! RGBA to YUV 4:2:0 family
    static int COLOR_RGBA2YUV_I420 = 129;
    //! RGBA to YUV 4:2:0 family
    static int COLOR_BGRA2YUV_I420 = 130;
    //! RGBA to YUV 4:2:0 family
    static int COLOR_RGBA2YUV_IYUV = COLOR_RGBA2YUV_I420;
    //! RGBA to YUV 4:2:0 family
    static int COLOR_BGRA2YUV_IYUV = COLOR_BGRA2YUV_I420;
    //! RGB to YUV 4:2:0 family
    static int COLOR_RGB2YUV_YV12 = 131;
    //! RGB to YUV 4:2:0 family
    static int COLOR_BGR2YUV_YV12 = 132;
    //! RGBA to YUV 4:2:0 family
    static int COLOR_RGBA2YUV_YV12 = 133;
    //! RGBA to YUV 4:2:0 family
    static int COLOR_BGRA2YUV_YV12 = 134;

    //! upper bound of the codes
    static int COLOR_COLORCVT_MAX = 143;
}
