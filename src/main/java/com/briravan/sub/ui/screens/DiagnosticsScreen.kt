/*
 * Shows a diagnostics panel made of a heading and a dark card. The card holds the caller's status
 * line and two full-width buttons, and a result sheet opens over it. Actions leave only through
 * callbacks. The speed-test button calls onRunSpeedTest first and then opens the sheet, which
 * reads speedTestResult on every recomposition. So the sheet moves from its placeholder to the
 * result as soon as the caller supplies a non-null value.
 */
package com.briravan.sub.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.briravan.sub.ui.components.MagicSheet
import com.briravan.sub.ui.components.SheetButton
import com.briravan.sub.ui.components.SheetButtonTone
import com.briravan.sub.ui.components.SheetGap
import com.briravan.sub.ui.components.SheetStack
import com.briravan.sub.ui.components.SheetText
import com.briravan.sub.ui.components.SheetTitle
import com.briravan.sub.ui.theme.BluePrimary
import com.briravan.sub.ui.theme.CardDark

/**
 * The only state held here is whether the result sheet is open; status text, both checks and the
 * measured speed-test result (null while it is being measured) come from the caller.
 */
@Composable
fun DiagnosticsScreen(
    status: String,
    onCheck: () -> Unit,
    onRunSpeedTest: () -> Unit,
    speedTestResult: String?,
    modifier: Modifier = Modifier,
) {
    // Лист с результатом теста скорости.
    var showResult by remember { mutableStateOf(false) }

    // The 16dp padding is chained after the caller's modifier, and the 12dp spacing separates the
    // heading from the card.
    Column(modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("ДИАГНОСТИКА", style = MaterialTheme.typography.headlineMedium, color = Color.White)
        Card(shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = CardDark)) {
            Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(status, style = MaterialTheme.typography.titleMedium, color = Color.White)
                // onCheck is passed straight through and does not open the sheet, so its outcome
                // can only appear through the status text.
                Button(onCheck, Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = BluePrimary)) { Text("Проверить связь") }
                // The sheet opens at once and shows speedTestResult when the caller has measured it.
                Button(
                    onClick = {
                        onRunSpeedTest()
                        showResult = true
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = BluePrimary)
                ) { Text("Тест скорости") }
            }
        }
    }

    // The sheet is emitted after the Column rather than inside it, so the column's spacing does
    // not apply to it.
    if (showResult) {
        // Both onClose and the button below clear the same flag, so either way of closing hides
        // the sheet until the next speed-test press.
        MagicSheet(
            onClose = { showResult = false },
        ) { compact ->
            SheetTitle("Результат теста")
            SheetGap(6)
            // A null result shows the placeholder, and a non-null value left over from an earlier
            // run is shown as is until the caller replaces it.
            SheetText(speedTestResult ?: "Измеряем…", small = compact)
            SheetStack {
                // The compact flag is passed on as small here as well, so the text and the button
                // switch size together.
                SheetButton("Понятно", onClick = { showResult = false }, tone = SheetButtonTone.Ghost, small = compact)
            }
        }
    }
}
