package me.dm7.barcodescanner.zbar;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int viewfinder_border = 2131034249;
        public static final int viewfinder_laser = 2131034250;
        public static final int viewfinder_mask = 2131034251;

        private color() {
        }
    }

    public static final class integer {
        public static final int viewfinder_border_length = 2131296264;
        public static final int viewfinder_border_width = 2131296265;

        private integer() {
        }
    }

    public static final class attr {
        public static final int borderAlpha = 2130903095;
        public static final int borderColor = 2130903096;
        public static final int borderLength = 2130903097;
        public static final int borderWidth = 2130903098;
        public static final int cornerRadius = 2130903138;
        public static final int finderOffset = 2130903172;
        public static final int laserColor = 2130903202;
        public static final int laserEnabled = 2130903203;
        public static final int maskColor = 2130903219;
        public static final int roundedCorner = 2130903249;
        public static final int shouldScaleToFill = 2130903257;
        public static final int squaredFinder = 2130903268;

        private attr() {
        }
    }

    public static final class styleable {
        public static final int BarcodeScannerView_borderAlpha = 0;
        public static final int BarcodeScannerView_borderColor = 1;
        public static final int BarcodeScannerView_borderLength = 2;
        public static final int BarcodeScannerView_borderWidth = 3;
        public static final int BarcodeScannerView_cornerRadius = 4;
        public static final int BarcodeScannerView_finderOffset = 5;
        public static final int BarcodeScannerView_laserColor = 6;
        public static final int BarcodeScannerView_laserEnabled = 7;
        public static final int BarcodeScannerView_maskColor = 8;
        public static final int BarcodeScannerView_roundedCorner = 9;
        public static final int BarcodeScannerView_shouldScaleToFill = 10;
        public static final int BarcodeScannerView_squaredFinder = 11;
        public static final int[] BarcodeScannerView = {2130903095, 2130903096, 2130903097, 2130903098, 2130903138, 2130903172, 2130903202, 2130903203, 2130903219, 2130903249, 2130903257, 2130903268};

        private styleable() {
        }
    }
}
