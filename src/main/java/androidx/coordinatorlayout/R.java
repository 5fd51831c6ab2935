package androidx.coordinatorlayout;

public final class R {

  private R() {}

  public static final class attr {
    private attr() {}

    public static int coordinatorLayoutStyle = 2130903143;

    public static int keylines = 2130903208;

    public static int layout_anchor = 2130903213;

    public static int layout_anchorGravity = 2130903214;

    public static int layout_behavior = 2130903215;

    public static int layout_dodgeInsetEdges = 2130903216;

    public static int layout_insetEdge = 2130903217;

    public static int layout_keyline = 2130903218;

    public static int statusBarBackground = 2130903292;
  }

  public static final class id {
    private id() {}

    public static int bottom = 2131230788;

    public static int end = 2131230815;

    public static int left = 2131230836;

    public static int none = 2131230846;

    public static int right = 2131230859;

    public static int start = 2131230889;

    public static int top = 2131230917;
  }

  public static final class style {
    private style() {}

    public static int Widget_Support_CoordinatorLayout = 2131689837;
  }

  public static final class styleable {
    private styleable() {}

    public static int[] CoordinatorLayout = new int[] {
    2130903208, 2130903292};

    public static int CoordinatorLayout_keylines = 0;

    public static int CoordinatorLayout_statusBarBackground = 1;

    public static int[] CoordinatorLayout_Layout = new int[] {
    16842931, 2130903213, 2130903214, 2130903215, 2130903216, 2130903217, 2130903218};

    public static int CoordinatorLayout_Layout_android_layout_gravity = 0;

    public static int CoordinatorLayout_Layout_layout_anchor = 1;

    public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;

    public static int CoordinatorLayout_Layout_layout_behavior = 3;

    public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;

    public static int CoordinatorLayout_Layout_layout_insetEdge = 5;

    public static int CoordinatorLayout_Layout_layout_keyline = 6;
  }
}
