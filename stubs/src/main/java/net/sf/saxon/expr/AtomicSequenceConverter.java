// Stand-in for the engine's class of this name: only the members this project uses.
package net.sf.saxon.expr;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.PlainType;

// Converts each atomic value of its operand to a required type.
public class AtomicSequenceConverter extends UnaryExpression {

    protected final PlainType requiredItemType;
    protected Converter converter;

    public AtomicSequenceConverter(Expression sequence, PlainType requiredItemType) {
        super(sequence);
        this.requiredItemType = requiredItemType;
    }

    // Chooses the converter now when the operand's static type fixes it.
    public void allocateConverterStatically(Configuration config, boolean allowNull) {
        ItemType sourceType = getBaseExpression().getItemType();
        if (sourceType instanceof AtomicType && requiredItemType instanceof AtomicType) {
            converter = config.getConversionRules().getConverter((AtomicType) sourceType, (AtomicType) requiredItemType);
        }
    }

    public Converter getConverter() {
        return converter;
    }

    @Override
    public ItemType getItemType() {
        return requiredItemType;
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        AtomicSequenceConverter c = new AtomicSequenceConverter(getBaseExpression().copy(rebindings), requiredItemType);
        c.converter = converter;
        return c;
    }

    @Override
    public String getExpressionName() {
        return "convert";
    }

    @Override
    public String getStreamerName() {
        return "AtomicSequenceConverter";
    }
}
