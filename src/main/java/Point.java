/**
 * Mutable integer pair for positions and offsets; add and subtract return new points and leave
 * both operands unchanged. toTile shifts each coordinate right by 8 and toPixel shifts it left by
 * 8, so 768 becomes 3, and 3 becomes 768.
 */
public final class Point {
   public int x;
   public int y;

   public Point() {
   }

   public Point(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public Point(Point other) {
      this.x = other.x;
      this.y = other.y;
   }

   public final Point add(Point other) {
      return new Point(this.x + other.x, this.y + other.y);
   }

   public final Point subtract(Point other) {
      return new Point(this.x - other.x, this.y - other.y);
   }

   public final Point toTile() {
      return new Point(this.x >> 8, this.y >> 8);
   }

   public final Point toPixel() {
      return new Point(this.x << 8, this.y << 8);
   }

   public final String toString() {
      return new StringBuffer().append("(").append(this.x).append(",").append(this.y).append(")").toString();
   }
}
