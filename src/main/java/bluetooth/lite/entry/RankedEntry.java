/*
 * Holds a key and value string pair with an integer rank. Sorting with compareTo puts higher ranks
 * first.
 */
package bluetooth.lite.entry;

public class RankedEntry implements Comparable
{
    public String key = null;
    public String value = null;
    public int rank = 0;

    @Override
    public int compareTo(Object o)
    {
        // An argument that is not a RankedEntry throws ClassCastException.
        RankedEntry other = (RankedEntry)o;
        return compareRank(other);
    }

    public RankedEntry()
    {

    }

    public RankedEntry(String _key, String _value)
    {
        this.key = _key;
        this.value = _value;
    }

    public int compareRank(RankedEntry other)
    {
        // Returns other minus this, so rank 5 compared with rank 2 gives -3 and the higher rank
        // sorts first.
        return other.rank - this.rank;
    }
}
