/*
 * Shows a pull-to-refresh list of subscriptions: a title row, then one SubscriptionItem per entry.
 * Each of an item's four actions calls the matching callback with that entry. The caller owns both
 * the refreshing flag and the refresh work. This screen only reports the pull gesture through
 * onRefresh and shows the indicator while refreshing is true.
 */
package com.briravan.sub.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.briravan.sub.data.model.Subscription
import com.briravan.sub.ui.components.SubscriptionItem
import com.briravan.sub.ui.theme.TextPrimary

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun SubscriptionsScreen(
    subscriptions: List<Subscription>,
    onCopy: (Subscription) -> Unit,
    onConnect: (Subscription) -> Unit,
    onRenew: (Subscription) -> Unit,
    onRepair: (Subscription) -> Unit,
    refreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The indicator stays visible until the caller passes refreshing as false again.
    val state = rememberPullRefreshState(refreshing, onRefresh)
    // pullRefresh on the outer Box takes the nested scroll from the LazyColumn inside it, so
    // pulling past the top of the list starts a refresh.
    Box(modifier.pullRefresh(state)) {
        LazyColumn(
            Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(Color(0xFF07111F), Color(0xFF05070D))))
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The title is a list item, so it scrolls away with the entries; with an empty list
            // only the title shows.
            item { Text("اشتراک‌های من", color = TextPrimary, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold) }
            // Each lambda captures sub, which ties every callback to that row's own subscription.
            items(subscriptions) { sub ->
                SubscriptionItem(
                    subscription = sub,
                    onCopy = { onCopy(sub) },
                    onConnect = { onConnect(sub) },
                    onRenew = { onRenew(sub) },
                    onRepair = { onRepair(sub) }
                )
            }
        }
        // Placed after the list, so it draws above it; the Box puts it at the top-start corner by
        // default.
        PullRefreshIndicator(refreshing, state, Modifier.padding(12.dp))
    }
}
