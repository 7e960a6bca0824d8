/*
 * Callback for a tap on a list item, passing the tapped view, its item and its position.
 */
package com.rensatro.tklive.common;

import android.view.View;

public interface ItemClickListener<E> {
    void onItemClick(View view, E item, int position);
}
