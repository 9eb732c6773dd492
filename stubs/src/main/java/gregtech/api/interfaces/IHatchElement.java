// Stand-in for GregTech 5 (host, not served): a kind of hatch a multiblock's structure accepts.
package gregtech.api.interfaces;

import java.util.List;

import gregtech.api.interfaces.metatileentity.IMetaTileEntity;
import gregtech.api.util.IGTHatchAdder;
import net.minecraft.util.StatCollector;

public interface IHatchElement<T> {
    /** The machine classes of this kind. */
    List<? extends Class<? extends IMetaTileEntity>> mteClasses();

    /** Adds a tile of this kind to the machine. */
    IGTHatchAdder<? super T> adder();

    String name();

    /** How many hatches of this kind the machine holds. */
    long count(T t);

    default boolean matchesHatch(IMetaTileEntity mte) {
        if (mte == null) return false;
        for (Class<? extends IMetaTileEntity> type : mteClasses()) if (type.isInstance(mte)) return true;
        return false;
    }

    /** The same kind, taking only hatches of these classes. */
    @SuppressWarnings("unchecked")
    default IHatchElement<T> withMteClasses(Class<? extends IMetaTileEntity>... classes) {
        IHatchElement<T> kind = this;
        List<Class<? extends IMetaTileEntity>> only = java.util.Arrays.asList(classes);
        return new IHatchElement<T>() {
            @Override public List<? extends Class<? extends IMetaTileEntity>> mteClasses() { return only; }

            @Override public IGTHatchAdder<? super T> adder() { return kind.adder(); }

            @Override public String name() { return kind.name(); }

            @Override public long count(T t) { return kind.count(t); }
        };
    }

    default String getDescriptionLangKey() { return "GT5U.MBTT." + name(); }

    default String getDisplayName() { return StatCollector.func_74838_a(getDescriptionLangKey()); }
}
