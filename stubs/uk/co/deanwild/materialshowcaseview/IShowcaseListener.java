// Stand-in for the showcase-view library's listener (uk.co.deanwild:materialshowcaseview is not
// served): onShowcaseDisplayed when the showcase is shown, onShowcaseDismissed when it is dismissed.
package uk.co.deanwild.materialshowcaseview;

public interface IShowcaseListener {

    void onShowcaseDisplayed(MaterialShowcaseView showcaseView);

    void onShowcaseDismissed(MaterialShowcaseView showcaseView);
}
