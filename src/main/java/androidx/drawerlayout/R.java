package androidx.drawerlayout;

public final class R
{
  private R() {}
  
  public static final class attr
  {
    public static int drawerLayoutStyle = 2130903415;
    public static int elevation = 2130903425;
    
    private attr() {}
  }
  
  public static final class dimen
  {
    public static int def_drawer_elevation = 2131099782;
    
    private dimen() {}
  }
  
  public static final class styleable
  {
    public static int DrawerLayout_elevation;
    public static int[] DrawerLayout;
    
    static
    {
      int[] arrayOfInt = new int[1];
      arrayOfInt[0] = 2130903425;
      DrawerLayout = arrayOfInt;
    }
    
    private styleable() {}
  }
}
