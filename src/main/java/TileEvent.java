/** An event placed on a map cell by the level data: a door, a sign, the exit, a hidden cell. */
public final class TileEvent {
  public int x;
  public int y;
  public int type;
  public int data;
  public int requirement;
}
