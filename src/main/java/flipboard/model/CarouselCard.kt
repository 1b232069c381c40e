package flipboard.model

/** A carousel of the sections of a spotlight folder, shown first in the content guide. */
class CarouselCard : ContentDrawerListItemHeader(null, null) {
    var sections: List<ConfigSection>? = null
}
