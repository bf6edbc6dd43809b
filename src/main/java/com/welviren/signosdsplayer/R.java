package com.welviren.signosdsplayer;

public final class R {

   private R() {
   }

   public static final class color {

      public static int black = 2131099681;
      public static int purple_200 = 2131100588;
      public static int purple_500 = 2131100589;
      public static int purple_700 = 2131100590;
      public static int teal_200 = 2131100603;
      public static int teal_700 = 2131100604;
      public static int white = 2131100607;

      private color() {
      }
   }

   public static final class drawable {

      public static int ic_launcher_background = 2131230946;
      public static int ic_launcher_foreground = 2131230947;
      public static int qr_box_bg = 2131231030;
      public static int qr_frame_bg = 2131231031;
      public static int signos_logo = 2131231032;

      private drawable() {
      }
   }

   public static final class id {

      public static int debugText = 2131361939;
      public static int fullContainer = 2131362055;
      public static int fullImage = 2131362056;
      public static int fullPlayer = 2131362057;
      public static int loadingOverlay = 2131362103;
      public static int pane1Image = 2131362211;
      public static int pane1Player = 2131362212;
      public static int pane2Image = 2131362213;
      public static int pane2Player = 2131362214;
      public static int qrCard = 2131362232;
      public static int qrCodeImage = 2131362233;
      public static int qrFooterText = 2131362234;
      public static int qrFrameImage = 2131362235;
      public static int qrLayout = 2131362236;
      public static int qrMessageText = 2131362237;
      public static int rootContainer = 2131362248;
      public static int screenNumberText = 2131362256;
      public static int signosLogo = 2131362281;
      public static int splitContainer = 2131362295;

      private id() {
      }
   }

   public static final class layout {

      public static int activity_main = 2131558428;

      private layout() {
      }
   }

   public static final class mipmap {

      public static int ic_launcher = 2131689472;
      public static int ic_launcher_round = 2131689473;

      private mipmap() {
      }
   }

   public static final class string {

      public static int app_name = 2131820572;

      private string() {
      }
   }

   public static final class style {

      public static int Theme_SignosDSplayer = 2131886813;

      private style() {
      }
   }

   public static final class xml {

      public static int backup_rules = 2132017152;
      public static int data_extraction_rules = 2132017153;
      public static int network_security_config = 2132017158;

      private xml() {
      }
   }
}
