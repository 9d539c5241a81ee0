/*
 * Draws one row of a lazy support-ticket list. For each index it takes the ticket at that position
 * from items and renders it with SupportTicketRow, using the compact flag held at construction. A
 * click callback that passes the ticket id to onOpenTicket is stored in the composition, so the
 * row gets the same callback instance across recompositions.
 */
package com.briravan.sub.navigation;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import com.briravan.sub.data.api.SupportTicketItem;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

final class SupportTicketListItemContent extends Lambda<Unit>
        implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    private final List<SupportTicketItem> items;
    private final boolean compact;
    private final Function1<Integer, Unit> onOpenTicket;

    SupportTicketListItemContent(List<SupportTicketItem> items, boolean compact,
            Function1<Integer, Unit> onOpenTicket) {
        super(4);
        this.items = items;
        this.compact = compact;
        this.onOpenTicket = onOpenTicket;
    }

    /**
     * The boxed entry point unboxes idx and changed and forwards them to the primitive overload.
     */
    @Override
    public Unit invoke(LazyItemScope scope, Integer idx, Composer composer, Integer changed) {
        invoke(scope, idx.intValue(), composer, changed.intValue());
        return Unit.INSTANCE;
    }

    public void invoke(LazyItemScope scope, int idx, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma");
        int dirty;
        // When bits 6 are unset, the caller gave no state for scope, so the composer is asked: 4
        // means changed, 2 means unchanged.
        if ((changed & 6) == 0) {
            dirty = (composer.changed(scope) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        // idx works the same way in bits 48: 32 means changed, 16 means unchanged.
        if ((changed & 48) == 0) {
            dirty |= composer.changed(idx) ? 32 : 16;
        }
        // Skips only with bits 2, 16 and 128 set and bit 1 clear. For example, changed 0 with
        // scope and idx unchanged gives dirty 18, and 18 & 147 is 18, so there is no skip.
        if ((dirty & 147) == 146 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)");
        }
        // The index comes from the lazy list, so it is assumed to lie within items.
        final SupportTicketItem ticket = items.get(idx);
        composer.startReplaceGroup(1574519932);
        ComposerKt.sourceInformation(composer, "C*5175@245047L27,5172@244899L201:NavGraph.kt#mpc3c9");
        ComposerKt.sourceInformationMarkerStart(composer, 1713363513, "CC(remember):NavGraph.kt#9igjgp");
        // Non-short-circuit | so both changed checks run on every pass; the callback is rebuilt
        // only when onOpenTicket or ticket differs, or when nothing is stored yet.
        boolean invalid = composer.changed(onOpenTicket) | composer.changed(ticket);
        Object remembered = composer.rememberedValue();
        if (invalid || remembered == Composer.Companion.getEmpty()) {
            remembered = (Function0<Unit>) () -> {
                onOpenTicket.invoke(ticket.getId());
                return Unit.INSTANCE;
            };
            composer.updateRememberedValue(remembered);
        }
        Function0<Unit> onClick = (Function0<Unit>) remembered;
        ComposerKt.sourceInformationMarkerEnd(composer);
        NavGraphKt.SupportTicketRow(ticket, compact, onClick, composer, 0);
        composer.endReplaceGroup();
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
