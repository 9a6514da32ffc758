// Stand-in of the maker's shared library: an exchange rate found between two currencies.
package kd.swc.hsbp.business.exchangerate;

import java.math.BigDecimal;

public class ExchangeRateInfo {
    private final BigDecimal exchangeRate;
    private final Boolean quoteType;

    public ExchangeRateInfo(BigDecimal exchangeRate, Boolean quoteType) {
        this.exchangeRate = exchangeRate;
        this.quoteType = quoteType;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    /** 间接报价（原币 = 目标币 × 汇率）时为真，换算时用除法。 */
    public Boolean getQuoteType() {
        return quoteType;
    }
}
