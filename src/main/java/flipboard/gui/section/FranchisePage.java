/*
 * Holds a feed item together with where it sits in a franchise group (page number and total pages,
 * both -1 until set) and its titles, and carries these through a Bundle. toBundle stores the
 * item's id and section id rather than the item itself. fromBundle therefore looks the section up
 * on the current user and then the item within that section, and returns null if either lookup
 * fails.
 */
package flipboard.gui.section;

import android.os.Bundle;

import androidx.annotation.Nullable;

import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

public class FranchisePage {
	public final FeedItem item;
	String title;
	public String footerTitle;
	String remoteId;
	public int pageNumber = -1;
	public int totalPages = -1;

	public FranchisePage(FeedItem item) {
		this.item = item;
	}

	@Nullable
	public static FranchisePage fromBundle(Bundle savedInstanceState) {
		String sectionId = savedInstanceState.getString("franchiseGroupItemSectionId");
		Section section = FlipboardManager.getInstance2().getUser().getSectionByRemoteId(sectionId);
		if (section != null) {
			FeedItem item = section.findItemById(savedInstanceState.getString("franchiseGroupItemId"));
			if (item != null) {
				FranchisePage page = new FranchisePage(item);
				// Keys match those written by toBundle; any key missing from the bundle comes back
				// as 0 for the ints and null for the strings.
				page.pageNumber = savedInstanceState.getInt("pageInFranchise");
				page.totalPages = savedInstanceState.getInt("totalPagesInFranchise");
				page.remoteId = savedInstanceState.getString("remoteid");
				page.title = savedInstanceState.getString("title");
				page.footerTitle = savedInstanceState.getString("footerTitle");
				return page;
			}
		}
		return null;
	}

	public Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("franchiseGroupItemId", item.getId());
		bundle.putString("franchiseGroupItemSectionId", item.getSectionID());
		bundle.putString("title", title);
		bundle.putString("footerTitle", footerTitle);
		bundle.putString("remoteid", remoteId);
		bundle.putInt("pageInFranchise", pageNumber);
		bundle.putInt("totalPagesInFranchise", totalPages);
		return bundle;
	}
}
