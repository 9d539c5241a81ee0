/*
 * Wallet screen that shows the balance, preset top-up buttons, a custom amount field and a submit
 * button, all wrapped in pull-to-refresh. The function holds no state of its own: the caller
 * supplies the balance, the field text and the refreshing flag, and receives every user action
 * through the callbacks. A pull calls onRefresh, and the indicator stays visible until the caller
 * passes refreshing as false.
 */
package com.briravan.sub.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.briravan.sub.ui.theme.BluePrimary

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun WalletScreen(
    balance: Double,
    selectedAmountText: String,
    onAmountTextChange: (String) -> Unit,
    onTopupPreset: (Int) -> Unit,
    onTopupOther: () -> Unit,
    onTopup: () -> Unit,
    refreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The state is remembered across recompositions and follows the refreshing value the caller
    // passes in on each one.
    val pullState = rememberPullRefreshState(refreshing, onRefresh)
    // Each amount here becomes one full-width button, in this order, and is passed unchanged to
    // onTopupPreset.
    val presets = listOf(100, 200, 300, 500, 1000, 2000)
    Box(modifier = modifier.pullRefresh(pullState)) {
    LazyColumn(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Text(
                "КОШЕЛЕК",
                style = MaterialTheme.typography.headlineMedium,
                color = Color.White
            )
            // Formats with two decimals in the default locale, so a balance of 1234.5 shows as
            // 1234.50 ₽, or 1234,50 ₽ where the locale uses a comma.
            Text(
                "Баланс: ${"%.2f ₽".format(balance)}",
                style = MaterialTheme.typography.titleLarge,
                color = Color.White
            )
        }

        items(presets) { amt ->
            Button(
                onClick = { onTopupPreset(amt) },
                colors = ButtonDefaults.buttonColors(containerColor = BluePrimary),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
            ) {
                Text("$amt ₽")
            }
        }

        item {
            Button(
                onClick = onTopupOther,
                colors = ButtonDefaults.buttonColors(containerColor = BluePrimary),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
            ) {
                Text("ВЫБРАТЬ ДРУГУЮ СУММУ")
            }
        }

        item {
            // The field shows only selectedAmountText, so typed text appears only after
            // onAmountTextChange feeds the new value back in.
            OutlinedTextField(
                value = selectedAmountText,
                onValueChange = onAmountTextChange,
                label = { Text("Сумма") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
        }

        item {
            Button(
                onClick = onTopup,
                colors = ButtonDefaults.buttonColors(containerColor = BluePrimary),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
            ) {
                Text("ПОПОЛНИТЬ")
            }
        }
    }
        // Declared after the list so it draws on top of it within the Box.
        PullRefreshIndicator(refreshing, pullState, Modifier.padding(12.dp))
    }
}
