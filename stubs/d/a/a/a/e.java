// Stand-in for the showcase-view library's listener (uk.co.deanwild:materialshowcaseview is not
// served), under the name its caller MainConfigActivity uses: a() when the showcase is shown,
// b() when it is dismissed.
package d.a.a.a;

public interface e {

    void a(f showcaseView);

    void b(f showcaseView);
}
