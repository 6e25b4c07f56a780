/*
 * Pages through transaction history. The long start form sends is_working_balance, offset and
 * count, and the short form calls it with offset 0; the reply is read as
 * TransactionHistoryResponse.
 */
package com.cytebex.datalayer.commands.drivers;

import android.content.Context;

import com.cytebex.datalayer.entity.EntityObject;
import com.cytebex.datalayer.entity.TransactionHistoryResponse;
import com.cytebex.datalayer.service.IQWebService;
import com.cytebex.datalayer.service.IQWebServiceProtocol;

public class IQTransactionHistory extends IQWebService
{
    public IQTransactionHistory(Context context)
    {
        super(context);
    }

    public void start(long count, boolean isWorkingBalance, IQWebServiceProtocol protocol)
    {
        // For example, start(20, true, p) becomes start(0, 20, true, p), asking for 20 entries of
        // the working balance from offset 0.
        start(0, count, isWorkingBalance, protocol);
    }
    public void start(long offset, long count, boolean isWorkingBalance, IQWebServiceProtocol protocol)
    {
        addDataParam("is_working_balance", isWorkingBalance);
        addDataParam("offset", offset);
        addDataParam("count", count);

        setProtocol(protocol);
        push("transaction-History");
    }

    @Override
    protected Class<? extends EntityObject> getResponseClass(String action)
    {
        return TransactionHistoryResponse.class;
    }

}
