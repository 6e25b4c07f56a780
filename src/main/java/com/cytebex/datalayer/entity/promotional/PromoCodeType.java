/*
 * Gson mapping of discount types; values match PromoCodeInfo's type constants.
 */
package com.cytebex.datalayer.entity.promotional;

import com.google.gson.annotations.SerializedName;

public enum PromoCodeType
{
  @SerializedName("an_amount")
  AMOUNT,

  @SerializedName("percentage")
  PERCENTAGE
}
