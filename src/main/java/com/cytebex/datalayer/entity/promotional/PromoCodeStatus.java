/*
 * Promo code lifecycle states, mapped by Gson from the lowercase JSON strings in each annotation.
 */
package com.cytebex.datalayer.entity.promotional;

import com.google.gson.annotations.SerializedName;

public enum PromoCodeStatus
{
  @SerializedName("wait")
  WAIT,

  @SerializedName("not_started")
  NOT_STARTED,

  @SerializedName("finished")
  FINISHED,

  @SerializedName("active")
  ACTIVE,

  @SerializedName("done")
  DONE
}
