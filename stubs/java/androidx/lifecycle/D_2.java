// Stand-in for a shrunk library class of this name (no registry serves it under it): only the
// members that app.vpn's task modes touch.
package androidx.lifecycle;

/** Process lifecycle owner: started and resumed counters, and whether pause and stop were sent. */
public class D_2 {
    public int c;
    public int d;
    public boolean e;
    public boolean f;
    public v_2 h = new v_2();
}
