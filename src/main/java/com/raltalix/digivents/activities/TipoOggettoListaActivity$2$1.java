package com.raltalix.digivents.activities;

import android.content.DialogInterface;

 /**
  * Dialog button listener that only dismisses the dialog. It keeps a reference to the enclosing
  * listener.
  */
 class TipoOggettoListaActivity$2$1  implements DialogInterface.OnClickListener {
  final TipoOggettoListaActivity$2 this$1;

   TipoOggettoListaActivity$2$1( final TipoOggettoListaActivity$2  this$1) {
    super();
    this.this$1 =  this$1;
  }

  public void onClick(final DialogInterface dialog, final int which) {
    dialog.dismiss();
  }
}
