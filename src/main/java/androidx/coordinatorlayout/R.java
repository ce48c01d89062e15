package androidx.coordinatorlayout;

public final class R {
  private R() {}

  public static final class attr {
    public static int coordinatorLayoutStyle = 2130968679;

    public static int keylines = 2130968738;

    public static int layout_anchor = 2130968742;

    public static int layout_anchorGravity = 2130968743;

    public static int layout_behavior = 2130968744;

    public static int layout_dodgeInsetEdges = 2130968745;

    public static int layout_insetEdge = 2130968746;

    public static int layout_keyline = 2130968747;

    public static int statusBarBackground = 2130968818;

    private attr() {}
  }

  public static final class id {
    public static int bottom = 2131296336;

    public static int end = 2131296360;

    public static int left = 2131296386;

    public static int none = 2131296396;

    public static int right = 2131296413;

    public static int start = 2131296444;

    public static int top = 2131296471;

    private id() {}
  }

  public static final class style {
    public static int Widget_Support_CoordinatorLayout = 2131755373;

    private style() {}
  }

  public static final class styleable {
    public static int[] CoordinatorLayout;

    public static int CoordinatorLayout_keylines;

    public static int CoordinatorLayout_statusBarBackground;

    public static int[] CoordinatorLayout_Layout;

    public static int CoordinatorLayout_Layout_android_layout_gravity;

    public static int CoordinatorLayout_Layout_layout_anchor;

    public static int CoordinatorLayout_Layout_layout_anchorGravity;

    public static int CoordinatorLayout_Layout_layout_behavior;

    public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges;

    public static int CoordinatorLayout_Layout_layout_insetEdge;

    public static int CoordinatorLayout_Layout_layout_keyline;

    static {
      CoordinatorLayout_Layout_android_layout_gravity = 0;

      CoordinatorLayout_Layout_layout_anchor = 1;

      CoordinatorLayout_Layout_layout_anchorGravity = 2;

      CoordinatorLayout_Layout_layout_behavior = 3;

      CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;

      CoordinatorLayout_Layout_layout_insetEdge = 5;

      CoordinatorLayout_Layout_layout_keyline = 6;

      CoordinatorLayout_statusBarBackground = 1;

      CoordinatorLayout = new int[] { attr.keylines, attr.statusBarBackground };

      CoordinatorLayout_Layout = new int[] { 16842931, attr.layout_anchor, attr.layout_anchorGravity, attr.layout_behavior, attr.layout_dodgeInsetEdges,
          attr.layout_insetEdge, attr.layout_keyline };
    }

    private styleable() {}
  }
}
