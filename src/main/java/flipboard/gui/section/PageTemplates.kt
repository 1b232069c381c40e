package flipboard.gui.section

import flipboard.json.JsonHelper
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager

/**
 * The page templates the code picks by name. Each comes from the server's template list
 * (sectionTemplates.json); a name the list lacks gets a template that stacks its items in equal
 * rows, so pages can still be built.
 */
object PageTemplates {
    /**
     * The smallest side, in dp, an area may have for a template to fit a screen.
     */
    private const val MIN_AREA_SIDE_DP = 100

    @JvmStatic
    fun named(name: String, numberOfItems: Int): SectionPageTemplate {
        return FlipboardManager.instance.findSectionTemplate(name) ?: stacked(name, numberOfItems)
    }

    private fun stacked(name: String, numberOfItems: Int): SectionPageTemplate {
        val rowHeight = 1f / numberOfItems
        val areas = (0 until numberOfItems).joinToString(",") { row ->
            val y = row * rowHeight
            """{"x":0,"y":$y,"width":1,"height":$rowHeight,"landscapeX":0,"landscapeY":$y,"landscapeWidth":1,"landscapeHeight":$rowHeight}"""
        }
        return JsonHelper.fromJson("""{"name":"$name","areas":[$areas]}""", SectionPageTemplate::class.java)!!
    }

    /** One item on the whole page; used when no other template fits. */
    val fb: SectionPageTemplate by lazy { named("fb", 1) }

    val tablet: SectionPageTemplate by lazy { named("tablet", 1) }

    val smallTablet: SectionPageTemplate by lazy { named("smallTablet", 1) }

    val equalStack: SectionPageTemplate by lazy { named("equalStack", 2) }

    val threeUpCover: SectionPageTemplate by lazy { named("threeUpCover", 3) }

    val fourUpGrid: SectionPageTemplate by lazy { named("fourUpGrid", 4) }

    val loadingTemplate: SectionPageTemplate by lazy { named("loading", 1) }

    /** Looked up on each use: a page's template is one of the list's, which may arrive after the first video card. */
    val videoTemplate: SectionPageTemplate get() = named("video", 1)

    val promotedStoryboardTemplate: SectionPageTemplate by lazy { named("promotedStoryboard", 1) }

    val coverTemplate: SectionPageTemplate by lazy { named("cover", 1) }

    private val square: SectionPageTemplate by lazy { named("square", 1) }

    fun squareTemplate(): SectionPageTemplate = square

    /** Every template the server lists. */
    val all: List<SectionPageTemplate>
        get() = FlipboardManager.instance.sectionPageTemplates

    /**
     * The templates whose every area keeps at least [MIN_AREA_SIDE_DP] on a portrait page of
     * [minPageSize] by [maxPageSize] dp.
     */
    fun forSize(minPageSize: Int, maxPageSize: Int): List<SectionPageTemplate> {
        return all.filter { template ->
            template.getAreas(true).all { area ->
                area.getWidth(true) * minPageSize >= MIN_AREA_SIDE_DP && area.getHeight(true) * maxPageSize >= MIN_AREA_SIDE_DP
            }
        }
    }
}

/**
 * The templates of a section's cover page.
 */
object CoverTemplates {
    val single: SectionPageTemplate by lazy { PageTemplates.named("coverSingle", 1) }

    val triple: SectionPageTemplate by lazy { PageTemplates.named("coverTriple", 3) }

    private val discoTemplate: SectionPageTemplate by lazy { PageTemplates.named("coverDisco", 2) }

    /** Two discovery items. */
    fun disco(): SectionPageTemplate = discoTemplate
}
