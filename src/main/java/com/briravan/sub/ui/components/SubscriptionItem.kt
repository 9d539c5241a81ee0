/*
 * Renders one subscription as a rounded card showing its number, its term with the end date, and
 * its key URL on a single line, followed by a two-by-two grid of buttons. Each button only calls
 * the callback passed for it, so copying, connecting, renewing and repairing are all handled by
 * the caller. The private SubscriptionAction gives the four buttons the same shape, colours and
 * padding.
 */
package com.briravan.sub.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.briravan.sub.data.model.Subscription
import com.briravan.sub.ui.theme.BluePrimary
import com.briravan.sub.ui.theme.CardDark
import com.briravan.sub.ui.theme.SurfaceDark
import com.briravan.sub.ui.theme.TextMuted
import com.briravan.sub.ui.theme.TextPrimary

/** Карточка подписки: срок, ключ и действия (копировать, подключить, продлить, починить). */
@Composable
fun SubscriptionItem(
    subscription: Subscription,
    onCopy: () -> Unit,
    onConnect: () -> Unit,
    onRenew: () -> Unit,
    onRepair: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(CardDark).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("Подписка #${subscription.id}", color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // days is printed as given, then the end date after "до".
        Text("${subscription.days} · до ${subscription.endDate}", color = TextMuted, fontSize = 13.sp)
        // One line with an ellipsis keeps a long key URL from growing the card's height.
        Text(subscription.keyUrl, color = TextMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both buttons carry weight 1, so each row's width is split evenly after the 8 dp gap.
            SubscriptionAction("Копировать", onCopy, Modifier.weight(1f))
            SubscriptionAction("Подключить", onConnect, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The second row has the same layout: two equal halves.
            SubscriptionAction("Продлить", onRenew, Modifier.weight(1f))
            SubscriptionAction("Починить", onRepair, Modifier.weight(1f))
        }
    }
}

@Composable
private fun SubscriptionAction(text: String, onClick: () -> Unit, modifier: Modifier) {
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = SurfaceDark, contentColor = BluePrimary),
        contentPadding = PaddingValues(horizontal = 8.dp),
    ) {
        // Labels are forced onto one line inside half-width buttons with narrow padding. Text that
        // does not fit is clipped rather than wrapped.
        Text(text, fontSize = 13.sp, maxLines = 1)
    }
}
