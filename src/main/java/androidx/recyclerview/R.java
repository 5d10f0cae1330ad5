package androidx.recyclerview;

public final class R
{
  private R() {}
  
  public static final class attr
  {
    public static int fastScrollEnabled = 2130903476;
    public static int fastScrollHorizontalThumbDrawable = 2130903477;
    public static int fastScrollHorizontalTrackDrawable = 2130903478;
    public static int fastScrollVerticalThumbDrawable = 2130903479;
    public static int fastScrollVerticalTrackDrawable = 2130903480;
    public static int layoutManager = 2130903636;
    public static int recyclerViewStyle = 2130903920;
    public static int reverseLayout = 2130903925;
    public static int spanCount = 2130903989;
    public static int stackFromEnd = 2130904000;
    
    private attr() {}
  }
  
  public static final class dimen
  {
    public static int fastscroll_default_thickness = 2131099835;
    public static int fastscroll_margin = 2131099836;
    public static int fastscroll_minimum_range = 2131099837;
    public static int item_touch_helper_max_drag_scroll_per_frame = 2131099912;
    public static int item_touch_helper_swipe_escape_max_velocity = 2131099913;
    public static int item_touch_helper_swipe_escape_velocity = 2131099914;
    
    private dimen() {}
  }
  
  public static final class id
  {
    public static int item_touch_helper_previous_elevation = 2131231128;
    
    private id() {}
  }
  
  public static final class styleable
  {
    public static int RecyclerView_android_clipToPadding = 1;
    public static int RecyclerView_android_descendantFocusability = 2;
    public static int RecyclerView_android_orientation;
    public static int RecyclerView_fastScrollEnabled = 3;
    public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
    public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
    public static int RecyclerView_layoutManager = 8;
    public static int RecyclerView_reverseLayout = 9;
    public static int RecyclerView_spanCount = 10;
    public static int RecyclerView_stackFromEnd = 11;
    public static int[] RecyclerView = { 16842948, 16842987, 16842993, 2130903476, 2130903477, 2130903478, 2130903479, 2130903480, 2130903636, 2130903925, 2130903989, 2130904000 };
    
    private styleable() {}
  }
}
