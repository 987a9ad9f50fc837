/*
 * Draws each row of the explorer list from the shared static ExploradorActivity.fileItems, in one
 * of two layouts chosen by viewType 50 or 51. For each item it places the icon and builds the
 * visible name from connectionType. It then adds the detail fields switched on by the show*Info
 * flags, styles them with spans, and sets the background from selectionMode and themeName. Rows
 * are recycled through an ItemViewHolder stored in the view's tag.
 */
package com.peltevo.multiexplorador;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

class ExplorerListAdapter extends ArrayAdapter<ExplorerItem> {
	final ExploradorActivity activity;
	final Activity context;

	/**
	 * The adapter is backed by the static fileItems list itself, so changes made to that list
	 * elsewhere appear once the adapter is notified.
	 */
	ExplorerListAdapter(ExploradorActivity activity, Activity context) {
		super(context, R.layout.item_archivo, ExploradorActivity.fileItems);
		this.activity = activity;
		this.context = context;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// state stays -1 unless the gravity step completes, and the row content is filled in only
		// when state is 0.
		int state = -1;

		try {
			View item = convertView;
			ItemViewHolder holder;
			// A row is inflated only when no recycled view is given. Its CheckedTextView is cached
			// in a holder set as the tag, so recycled rows skip findViewById.
			if (item == null) {
				LayoutInflater inflater = this.context.getLayoutInflater();
				item = inflater.inflate(R.layout.item_archivo, null);

				holder = new ItemViewHolder();
				holder.checkedText = (CheckedTextView) item
						.findViewById(R.id.TxtNombreArchivo);
				item.setTag(holder);
			} else {
				holder = (ItemViewHolder) item.getTag();
			}

			try {
				if (ExploradorActivity.viewType == 51) {
					holder.checkedText.setGravity(Gravity.CENTER_HORIZONTAL);
				}

				state = 0;
			} catch (Throwable e) {
			}

			if (state == 0) {
				try {
					String name = ExploradorActivity.fileItems.get(position).getName();

					// The icon goes on the left for viewType 50 and on top for viewType 51.
					if (ExploradorActivity.viewType == 50) {
						holder.checkedText.setCompoundDrawablesWithIntrinsicBounds(
								ExploradorActivity.fileItems.get(position).getIcon(),
								null, null, null);
					} else if (ExploradorActivity.viewType == 51) {
						holder.checkedText.setCompoundDrawablesWithIntrinsicBounds(
								null, ExploradorActivity.fileItems.get(position).getIcon(),
								null, null);
					}

					// Any name containing "fparent" is shown as ".." with no detail text.
					if (name.contains("fparent")) {
						holder.checkedText.setText("..");
					} else {
						String itemLastModifiedText = "";
						String itemTypeText = "";
						String itemPermissionsText = "";
						String itemOwnerText = "";
						String itemSizeText = "";
						String itemDisplayNameText = "";
						// ARRAY_HAS_ITEM is 1. It is both the threshold between "item" and "items"
						// and the length of the "\n" in the span offsets below.
						int ARRAY_HAS_ITEM = 1;

						if (ExploradorActivity.showSizeInfo == 1) {
							long tempValue = ExploradorActivity.fileItems.get(position).getDate();
							itemLastModifiedText = this.activity.formatValue(tempValue);
							long sizeValue = ExploradorActivity.fileItems.get(position).getSize();
							if (sizeValue > 0 && tempValue > 0) {
								if (name.equals("smbshare/*")) {
									itemLastModifiedText = this.activity
											.formatValue(sizeValue)
											+ "/"
											+ itemLastModifiedText;
								} else {
									itemLastModifiedText = String
											.valueOf(sizeValue)
											+ "/"
											+ itemLastModifiedText;
								}
							} else if (sizeValue > 0) {
								if (sizeValue > ARRAY_HAS_ITEM) {
									itemLastModifiedText = String.valueOf(sizeValue) + " items";
								} else {
									itemLastModifiedText = String.valueOf(sizeValue) + " item";
								}
							}
						}

						final String item_path = ExploradorActivity.fileItems.get(position).getPath();

						if (ExploradorActivity.showOwnerInfo == 1 && !name.contains("server") && !item_path.startsWith("ssc://") && !item_path.startsWith("ode://") && !item_path.startsWith("gdv://")) {
								itemTypeText = ExploradorActivity.fileItems.get(position).getType();
							}

						if (ExploradorActivity.showGroupInfo == 1 && !name.contains("server") && !item_path.startsWith("ode://") && !item_path.startsWith("gdv://")) {
							itemPermissionsText = ExploradorActivity.fileItems
									.get(position).getExtra();
						}

						if (ExploradorActivity.showPermissionsInfo == 1
								&& !item_path.startsWith("ode://")
								&& !item_path.startsWith("gdv://")) {
							itemOwnerText = ExploradorActivity.fileItems.get(position)
									.getOwner();

							if (ExploradorActivity.connectionType == 0) {//quitamos el / del final
								itemOwnerText = itemOwnerText.substring(0, itemOwnerText.length() - 1);
							}
							else if(name.equals("ftpserver/*") || name.equals("ftpsserver/*")) //para servidores en "ftps"
							{
								//eliminamos la parte derecha a partir del último ;
								itemOwnerText = itemOwnerText.substring(0, itemOwnerText.lastIndexOf(";"));
		   	        		}
						}

						if (ExploradorActivity.showDateInfo == 1
								&& !name.contains("smbpserver")
								&& !name.contains("ftpserver")
								&& !name.contains("dbxserver")
								&& !name.contains("ftpsserver")) {
							itemSizeText = ExploradorActivity.fileItems.get(position)
									.getInfo();
						}

						if (ExploradorActivity.connectionType == 0) {
							itemDisplayNameText = ExploradorActivity.fileItems.get(
									position).getFileName();

						} else if (ExploradorActivity.connectionType == 41) {
							itemDisplayNameText = ExploradorActivity.fileItems
									.get(position).getPath();

						} else if (ExploradorActivity.connectionType >= 42
								&& ExploradorActivity.connectionType <= 47) {
							itemDisplayNameText = ExploradorActivity.fileItems
									.get(position).getPath();
							itemDisplayNameText = itemDisplayNameText
									.substring(6);// quitar smb://
							if (itemDisplayNameText.endsWith("/")) {
								itemDisplayNameText = itemDisplayNameText
										.substring(0, itemDisplayNameText
												.length() - 1);
							}
						} else if (ExploradorActivity.connectionType == 4) {
							itemDisplayNameText = ExploradorActivity.fileItems.get(
									position).getFileName();
							// For remoteType 10 the shared pathPrefix is stripped from the name.
							if (ExploradorActivity.remoteType == 10) {
								itemDisplayNameText = ExploradorActivity.removePrefix(
										itemDisplayNameText,
										ExploradorActivity.pathPrefix);
							}
						}

						// The fixed separators "\n", "\t ", "\t ", "\n" and "\t " are what the
						// span offsets below count on.
						if (ExploradorActivity.viewType == 50) {
							Editable multiLineInfo = Editable.Factory
									.getInstance()
									.newEditable(
											itemDisplayNameText
													+ "\n"
													+ itemOwnerText
													+ "\t "
													+ itemLastModifiedText
													+ "\t "
													+ itemSizeText
													+ "\n"
													+ itemTypeText
													+ "\t "
													+ itemPermissionsText);

							boolean isDate = !itemLastModifiedText.equals("");

							if (isDate) {
								StyleSpan spanNombreArchivo = new StyleSpan(
										Typeface.BOLD);

								// The offset counts the name, "\n" (1), the owner and "\t " (2),
								// so the bold span starts at the date text. For example, "a.txt"
								// and "rw" give 5+2+1+2 = 10, just after "a.txt\nrw\t ".
								int startIndex = itemDisplayNameText.length()
										+ itemOwnerText.length()
										+ ARRAY_HAS_ITEM + 2;

								int endIndex = itemDisplayNameText.length()
										+ itemOwnerText.length()
										+ itemLastModifiedText.length()
										+ ARRAY_HAS_ITEM + 2;

								multiLineInfo.setSpan(spanNombreArchivo,
										startIndex, endIndex,
										Spannable.SPAN_INCLUSIVE_INCLUSIVE);
							}

							// The smaller detail size runs from just after the first "\n" to the
							// end, so the name keeps the normal size.
							if (multiLineInfo.length() > itemDisplayNameText
									.length() + 2) {
								AbsoluteSizeSpan spanPeso = new AbsoluteSizeSpan(
										(int) ExploradorActivity.detailTextSize);
								multiLineInfo
										.setSpan(
												spanPeso,
												itemDisplayNameText.length() + ARRAY_HAS_ITEM,
												multiLineInfo.length(),
												Spannable.SPAN_INCLUSIVE_INCLUSIVE);
							}

							holder.checkedText.setText(multiLineInfo);

						} else if (ExploradorActivity.viewType == 51) {
							Editable multiLineInfo = Editable.Factory
									.getInstance().newEditable(
											itemDisplayNameText);

							AbsoluteSizeSpan spanPeso = new AbsoluteSizeSpan(
									(int) ExploradorActivity.detailTextSize);
							multiLineInfo.setSpan(spanPeso, 0,
									multiLineInfo.length(),
									Spannable.SPAN_INCLUSIVE_INCLUSIVE);

							holder.checkedText.setText(multiLineInfo);
						}
					}

					// The checked state mirrors the item's selected flag, and the background
					// colors below read it back through isChecked.
					holder.checkedText.setChecked(ExploradorActivity.fileItems.get(position).isSelected());

					//si seleccion multiple lo mostramos en otro color
					if (ExploradorActivity.selectionMode == 2) {
						// In selectionMode 2 each theme uses a plain color, one for checked rows
						// and one for unchecked rows. Any other mode uses the theme's selector
						// drawable. A themeName not listed here leaves the background unchanged.
						switch (ExploradorActivity.themeName) {
						case "oscuroHolo":
							if (holder.checkedText.isChecked())
								holder.checkedText.setBackgroundColor(Color.BLUE);
							else
								holder.checkedText.setBackgroundColor(Color.BLACK);
							break;

						case "luzHoloGris":
							if (holder.checkedText.isChecked())
								holder.checkedText.setBackgroundColor(Color.CYAN);
							else
								holder.checkedText.setBackgroundColor(Color.TRANSPARENT);
							break;

						case "oscuroHoloGris":
							if (holder.checkedText.isChecked())
								holder.checkedText.setBackgroundColor(Color.BLUE);
							else
								holder.checkedText.setBackgroundColor(Color.TRANSPARENT);
							break;

						case "luzHolo":
							if (holder.checkedText.isChecked())
								holder.checkedText.setBackgroundColor(Color.CYAN);
							else
								holder.checkedText.setBackgroundColor(Color.WHITE);
							break;
						}
					}
					//si normal
					else {
						switch (ExploradorActivity.themeName) {
						case "oscuroHolo":
							holder.checkedText
									.setBackgroundResource(R.drawable.exploradorselectoscuro);
							break;

						case "luzHoloGris":
							holder.checkedText
									.setBackgroundResource(R.drawable.exploradorselectp);
							break;

						case "oscuroHoloGris":
							holder.checkedText
									.setBackgroundResource(R.drawable.exploradorselectoscurop);
							break;

						case "luzHolo":
							holder.checkedText
									.setBackgroundResource(R.drawable.exploradorselect);
							break;
						}
					}
				} catch (Exception e) {
				} catch (Throwable e) {
				}
			}

			return item;
		} catch (Throwable e) {
		}

		// Reached only when a throw escapes the inner catches. The unmodified convertView is
		// returned, and it may be null.
		return convertView;
	}
}
