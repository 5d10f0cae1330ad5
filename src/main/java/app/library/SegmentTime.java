/*
 * Parses a time made of three colon-separated numbers, optionally shifted by an offset.
 */
package app.library;

public class SegmentTime
{
    public long millis = 0;
    public int seconds = 0, frames = 0;

    public SegmentTime(String time, SegmentTime offset)
    {
        String[] pieces = time.split(":");

        // For example, "1:2:3" gives millis 1, seconds 2 and frames 3. Any other piece count
        // leaves zeros, and a piece that is not a number throws NumberFormatException.
        if(pieces.length == 3)
        {
            millis = Long.parseLong(pieces[0]);
            seconds = Integer.parseInt(pieces[1]);
            frames = Integer.parseInt(pieces[2]);
        }

        if(offset != null)
        {
            millis += offset.millis;
            seconds += offset.seconds;
        }
    }
}
