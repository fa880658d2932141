package com.ixlevex.floatingactionbutton;

public final class R {
   public static final class attr {
      public static final int color = 2130771985;
      public static final int drawable = 2130771984;
      public static final int shadowColor = 2130771989;
      public static final int shadowDx = 2130771987;
      public static final int shadowDy = 2130771988;
      public static final int shadowRadius = 2130771986;
   }

   public static final class styleable {
      public static final int[] FloatingActionButton = new int[]{2130771984, 2130771985, 2130771986, 2130771987, 2130771988, 2130771989};
      public static final int FloatingActionButton_color = 1;
      public static final int FloatingActionButton_drawable = 0;
      public static final int FloatingActionButton_shadowColor = 5;
      public static final int FloatingActionButton_shadowDx = 3;
      public static final int FloatingActionButton_shadowDy = 4;
      public static final int FloatingActionButton_shadowRadius = 2;
   }
}
