/*
 * Accounting entry holder; the constructor sets every string to empty and amount to zero, so no
 * field starts null.
 */
package cn.pelledor.entry;

public class Accounting {
    public String time;
    public String ordType;
    public String begin;
    public double amount;
    public String end;

    public Accounting() {
        super();
        time = "";
        ordType = "";
        begin = "";
        amount = 0.0d;
        end = "";
    }


}
