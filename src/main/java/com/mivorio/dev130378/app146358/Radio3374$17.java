/*
 * Shows dialog 2 for the item with only its title and description, the other fields blanked, after
 * removing dialog 3; updateTrackInfoButtons runs before showingTrackInfo is set, unlike the
 * listener path.
 */
package com.mivorio.dev130378.app146358;

final class Radio3374$17 implements Runnable {
	
	final Radio3374 radio;
	final AudioItem item;
	
	Radio3374$17(
			Radio3374 a_Radio3374, 
			AudioItem a_AudioItem) {
		this.radio = a_Radio3374;
		this.item = a_AudioItem;
		
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfoFields();
		radio.updateTrackInfoButtons();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
