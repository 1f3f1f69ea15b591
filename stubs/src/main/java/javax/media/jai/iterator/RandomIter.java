/*
 * Stand-in for JAI's RandomIter (JAI is not served by Maven Central): random reads of samples.
 */
package javax.media.jai.iterator;

/**
 * Reads image samples at any pixel.
 */
public interface RandomIter {

    /**
     * @return the sample of band at pixel (x, y)
     */
    double getSampleDouble(int x, int y, int band);
}
