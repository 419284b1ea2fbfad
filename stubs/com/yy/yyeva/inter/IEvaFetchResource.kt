// Stand-in for the YYEVA animation renderer's IEvaFetchResource (the renderer can't be had here).
package com.yy.yyeva.inter

import android.graphics.Bitmap
import com.yy.yyeva.mix.EvaResource

interface IEvaFetchResource {
  fun setImage(evaResource: EvaResource, callBack: (bitmap: Bitmap?, newTag: String?) -> Unit)

  fun setText(evaResource: EvaResource, callBack: (content: String?, newTag: String?) -> Unit)

  fun releaseSrc(resources: MutableList<EvaResource>)
}
