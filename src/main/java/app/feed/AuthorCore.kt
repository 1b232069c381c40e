package app.feed

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink

/**
 * Delegating items expose neither authorImage nor authorUsername, since AuthorInfo declares
 * neither.
 */
data class AuthorCore(
    override val authorDisplayName: String?,

    override val authorSectionLink: ValidSectionLink?,

    val authorImage: ValidImage?,

    /**
     * Eg @handle without the leading @ (for displaying as "handle" or "@handle")
     */
    private val authorUsername: String?,
) : AuthorInfo
